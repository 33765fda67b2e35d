/*
 * Keeps per-screen settings in one JSON document stored as config.json in the app's private files
 * directory. The constructor loads or creates that file, falling back to empty objects if reading
 * or parsing fails, and the "Fragments" sub-object holds one settings object per tag. Changes are
 * made in memory through putSettingByFragmentTag and reach disk only when save is called. Reads
 * fall back to built-in defaults for known tags.
 */
package com.telroto.rd.desal.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Config(context: Context) {
    companion object{
        @JvmStatic val FILE_NAME = "config.json"
        @JvmStatic val CLS_FRAG = "Fragments"
        @JvmStatic val FRAG_RGB = "RGB"
        @JvmStatic val FRAG_WHITE = "WHITE"
        @JvmStatic val FRAG_CIE1931 = "CIE1931"
        @JvmStatic val FRAG_HSI = "HSI"
        @JvmStatic val FRAG_GEL = "GEL"
        @JvmStatic val FRAG_EFFECT = "EFFECT"
        @JvmStatic val FRAG_SCRIPT = "SCRIPT"

        @JvmStatic val FIELD_F_X = "x"
        @JvmStatic val FIELD_F_Y = "y"
        @JvmStatic val FIELD_I_CCT = "CCT"
        @JvmStatic val FIELD_F_GM = "GM"
        @JvmStatic val FIELD_I_ISI = "Intensity"
        @JvmStatic val FIELD_I_H = "H"
        @JvmStatic val FIELD_I_S = "S"
        @JvmStatic val FIELD_I_I = "I"
        @JvmStatic val FIELD_I_R = "R"
        @JvmStatic val FIELD_I_G = "G"
        @JvmStatic val FIELD_I_B = "B"
        @JvmStatic val FIELD_I_IDX = "Index"
        @JvmStatic val FIELD_I_GEL = "GEL"
        @JvmStatic val FIELD_I_SPD = "Speed"

        // Special partitions
        @JvmStatic val FRAG_SCRIPT_MANAGER = "MANAGER"
        @JvmStatic val SCRIPT_ITEM_A = "Item"
        @JvmStatic val SCRIPT_NAME_S = "Name"
        @JvmStatic val SCRIPT_ELEMENT_A = "Element"
        @JvmStatic val SCRIPT_TYPE_I = "Type"
        @JvmStatic val SCRIPT_CONTENT_O = "Content"
        @JvmStatic val SCRIPT_CONTENT_PARAMETER1 = "Parameter1"
        @JvmStatic val SCRIPT_CONTENT_PARAMETER2 = "Parameter2"
        @JvmStatic val SCRIPT_CONTENT_PARAMETER3 = "Parameter3"
        @JvmStatic val SCRIPT_CONTENT_INTENSITY = "Intensity"
        @JvmStatic val SCRIPT_CONTENT_DURATION = "Duration"
    }

    var json : JSONObject
    var jsonOfFragments : JSONObject
    var filePath : String

    init {
        filePath = "${context.filesDir.absolutePath}${File.separator}${FILE_NAME}"
        val f = File(filePath)
        // A newly created file is empty, so parsing fails and json starts as an empty object.
        if(!f.exists()) f.createNewFile()
        val str = try { f.readText() } catch (e: Exception) { null }
        json = try { JSONObject(str) } catch (e: Exception) { JSONObject() }
        // When the section exists, this is the same object held inside json, so edits to it change
        // json directly. When it is missing, the new object is not linked to json until
        // putSettingByFragmentTag adds it.
        jsonOfFragments = try { json.getJSONObject(CLS_FRAG) } catch (e: Exception) { JSONObject() }
    }

    /**
     * Writes the whole document at once and returns false on any I/O error. The in-memory state is
     * kept either way, so a later call can retry.
     */
    fun save() : Boolean{
        return try {
            File(filePath).writeText(json.toString())
            true
        }
        catch (e : Exception){
            false
        }
    }

    fun putSettingByFragmentTag(tag : String, jsonObject : JSONObject) : Boolean{
        // A blank tag is rejected. A repeated tag replaces the earlier settings for that tag.
        if(tag.isBlank()) return false
        jsonOfFragments.put(tag, jsonObject)
        // This put is needed to attach a fresh jsonOfFragments to json the first time. Later calls
        // just store the same object again.
        json.put(CLS_FRAG, jsonOfFragments)
        return true
    }

    fun getSettingByFragmentTag(tag : String) : JSONObject {
        // A stored object is returned by reference, so changing it changes json before save. A
        // missing tag, or one whose value is not an object, gets defaults, which are not stored.
        return try { jsonOfFragments.getJSONObject(tag) } catch (e : Exception) { getDefaultSettingByFragmentTag(tag) }
    }

    fun getDefaultSettingByFragmentTag(tag : String) : JSONObject{
        val js = JSONObject()
        // An unknown tag falls through every branch and returns an empty object. EFFECT and SCRIPT
        // get the same defaults.
        when(tag){
            FRAG_WHITE -> {
                js.put(FIELD_I_CCT, 6000)
                js.put(FIELD_F_GM, 0.0)
                js.put(FIELD_I_ISI, 100)
            }
            FRAG_CIE1931 -> {
                js.put(FIELD_F_X, 0.3)
                js.put(FIELD_F_Y, 0.3)
                js.put(FIELD_I_ISI, 100)
            }
            FRAG_HSI -> {
                js.put(FIELD_I_H, 0)
                js.put(FIELD_I_S, 0)
                js.put(FIELD_I_I, 100)
            }
            FRAG_RGB -> {
                js.put(FIELD_I_R, 0)
                js.put(FIELD_I_G, 0)
                js.put(FIELD_I_B, 0)
            }
            FRAG_GEL -> {
                js.put(FIELD_I_IDX, 0)
                js.put(FIELD_I_ISI, 50)
                js.put(FIELD_I_GEL, 0)
            }
            FRAG_EFFECT -> {
                js.put(FIELD_I_IDX, 0)
                js.put(FIELD_I_SPD, 50)
                js.put(FIELD_I_ISI, 100)
            }
            FRAG_SCRIPT -> {
                js.put(FIELD_I_IDX, 0)
                js.put(FIELD_I_SPD, 50)
                js.put(FIELD_I_ISI, 100)
            }
            FRAG_SCRIPT_MANAGER -> {
                // Script library
                js.put(SCRIPT_ITEM_A, JSONArray())
            }
        }
        return js
    }

    override fun toString(): String {
        // Returns the whole document, including changes not yet saved.
        return json.toString()
    }

}
