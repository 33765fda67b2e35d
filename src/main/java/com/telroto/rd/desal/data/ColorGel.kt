/*
 * Provides two fixed tables of lighting gels, one per catalog. Each entry holds an x/y pair of
 * floats together with the gel's catalog number and display name. Both tables live in the
 * companion object as shared mutable lists and are exposed to Java as static getters.
 */
package com.telroto.rd.desal.data

class ColorGel {
    /**
     * no is kept as a String so catalog numbers with a letter prefix or leading zeros, such as
     * "R65" or "002", stay unchanged. Names repeat within and across tables: "Daylight Blue" is
     * both R65 and E165, with different x and y. So no, rather than name, identifies an entry.
     */
    data class ColorGelData(var x:Float, var y:Float, var no:String, var name: String)

    companion object{
        /**
         * Catalog numbers here carry R, E or G prefixes, and each number appears once in this
         * list.
         */
        @JvmStatic
        val ROSCO_GEL_LIST = arrayListOf<ColorGelData>(
            ColorGelData(0.274f, 0.358f, "R65", "Daylight Blue"),
            ColorGelData(0.488f, 0.409f, "R9406", "Bastard Amber"),
            ColorGelData(0.467f, 0.386f, "R333", "Blush Pink"),
            ColorGelData(0.303f, 0.283f, "G910", "Alice Blue"),
            ColorGelData(0.344f, 0.461f, "R92", "Turquoise"),
            ColorGelData(0.314f, 0.453f, "R93", "Blue Green"),
            ColorGelData(0.274f, 0.373f, "E724", "Ocean Blue"),
            ColorGelData(0.225f, 0.31f, "E165", "Daylight Blue"),
            ColorGelData(0.494f, 0.385f, "E153", "Pale Salmon"),
            ColorGelData(0.524f, 0.412f, "G342", "Light Honey"),
            ColorGelData(0.478f, 0.378f, "R38", "Light Rose"),
            ColorGelData(0.448f, 0.437f, "R4415", "CalColor Green"),
            ColorGelData(0.511f, 0.411f, "E156", "Chocolate"),
            ColorGelData(0.452f, 0.41f, "R397", "Pale Grey"),
            ColorGelData(0.203f, 0.211f, "E723", "Virgin Blue"),
            ColorGelData(0.437f, 0.289f, "G990", "Dark Lavender"),
            ColorGelData(0.643f, 0.311f, "G220", "Pink Magenta"),
            ColorGelData(0.38f, 0.411f, "G720", "Light Steel Blue"),
            ColorGelData(0.575f, 0.287f, "E128", "Bright Pink"),
            ColorGelData(0.442f, 0.379f, "R51", "Surprise Pink"),
        )

        /**
         * Numbers in this list are bare three-digit strings. Names such as "Ocean Blue", "Virgin
         * Blue" and "Bright Pink" also occur in the list above but with other x and y values, e.g.
         * 0.251/0.339 for 724 here against 0.274/0.373 for E724.
         */
        @JvmStatic
        val LEE_GEL_LIST = arrayListOf<ColorGelData>(
            ColorGelData(0.268f, 0.419f, "131", "Marine Blue"),
            ColorGelData(0.617f, 0.302f, "148", "Bright Rose"),
            ColorGelData(0.491f, 0.287f, "002", "Rose Pink"),
            ColorGelData(0.565f, 0.256f, "128", "Bright Pink"),
            ColorGelData(0.251f, 0.339f, "724", "Ocean Blue"),
            ColorGelData(0.348f, 0.3f, "137", "Special Lavender"),
            ColorGelData(0.192f, 0.171f, "723", "Virgin Blue"),
            ColorGelData(0.418f, 0.372f, "169", "Lilac Tint"),
            ColorGelData(0.33f, 0.339f, "201", "Full C.T Blue"),
            ColorGelData(0.495f, 0.345f, "036", "Medium Pink"),
            ColorGelData(0.446f, 0.423f, "007", "Pale Yellow"),
            ColorGelData(0.381f, 0.446f, "243", "LEE Fluorescent"),
            ColorGelData(0.38f, 0.373f, "603", "Moonlight White"),
            ColorGelData(0.364f, 0.293f, "194", "Super Pink"),
            ColorGelData(0.313f, 0.178f, "701", "Provence"),
            ColorGelData(0.198f, 0.414f, "115", "Peacock Blue"),
            ColorGelData(0.478f, 0.354f, "110", "Middle Rose"),
            ColorGelData(0.454f, 0.259f, "048", "Rose Purple"),
            ColorGelData(0.374f, 0.368f, "602", "Platinum"),
            ColorGelData(0.332f, 0.39f, "117", "Steel Blue"),
        )
    }
}
