/*
 * Holds a fixed list of color effects, each pairing a drawable icon with a string resource for its
 * name, kept in a companion object so Kotlin and Java callers share one list.
 */
package com.telroto.rd.desal.data

import com.telroto.rd.desal.R

class ColorEffect {
    /**
     * Both fields are resource IDs from R, not loaded values. Several effects reuse effect_ic_005
     * as their icon, so the name resource is what tells them apart.
     */
    data class ColorEffectData(var imgRes:Int, var nameRes: Int)

    companion object{
        /**
         * JvmStatic exposes the list to Java as a static getter. It is one mutable ArrayList
         * shared by all callers, so a change made through it is seen everywhere, and entries keep
         * the order written here.
         */
        @JvmStatic
        val EFFECT_LIST = arrayListOf<ColorEffectData>(
            ColorEffectData(R.drawable.effect_ic_001, R.string.police),
            ColorEffectData(R.drawable.effect_ic_004, R.string.flashing),
            ColorEffectData(R.drawable.effect_ic_003, R.string.candle),
            ColorEffectData(R.drawable.effect_ic_005, R.string.scene_yellow),
            ColorEffectData(R.drawable.effect_ic_005, R.string.scene_green),
            ColorEffectData(R.drawable.effect_ic_005, R.string.scene_blue),
            ColorEffectData(R.drawable.effect_ic_005, R.string.hsi_demo),
            ColorEffectData(R.drawable.effect_ic_005, R.string.cct_demo),
            ColorEffectData(R.drawable.effect_ic_009, R.string.ambulance),
            ColorEffectData(R.drawable.effect_ic_010, R.string.fire_truck),
            ColorEffectData(R.drawable.effect_ic_011, R.string.paparazzi),
            ColorEffectData(R.drawable.effect_ic_012, R.string.strobe),
            ColorEffectData(R.drawable.effect_ic_013, R.string.high_low_beam),
            ColorEffectData(R.drawable.effect_ic_014, R.string.double_flash_harzard),
            ColorEffectData(R.drawable.effect_ic_015, R.string.party),
            ColorEffectData(R.drawable.effect_ic_016, R.string.tv_Screen),
            ColorEffectData(R.drawable.effect_ic_017, R.string.red_flash),
            ColorEffectData(R.drawable.effect_ic_018, R.string.green_flash),
            ColorEffectData(R.drawable.effect_ic_019, R.string.blue_flash),
            ColorEffectData(R.drawable.effect_ic_020, R.string.rgb_flash),
            ColorEffectData(R.drawable.effect_ic_021, R.string.breathing_white),
        )
    }

}
