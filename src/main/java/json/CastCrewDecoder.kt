/*
 * Turns a People JSON array into two display lists in one pass, keeping the server's order; decode
 * returns the CastCrew typed as Any?.
 */
package json

import com.example.jellyclient2025.api.CastCrew
import org.json.JSONArray

/** Decodes the server's People list: actors with their role go to the cast, everyone else to the crew. */
class CastCrewDecoder {
    fun decode(json: String): Any? {
        val people = JSONArray(json)
        val cast = mutableListOf<String>()
        val crew = mutableListOf<String>()
        for (i in 0 until people.length()) {
            val person = people.getJSONObject(i)
            // getString makes Name required and throws JSONException without it; a missing Type
            // counts as crew and shows as empty parentheses.
            val name = person.getString("Name")
            val type = person.optString("Type")
            if (type == "Actor") cast += listOf(name, person.optString("Role")).filter { it.isNotEmpty() }.joinToString(" as ")
            else crew += "$name ($type)"
        }
        return CastCrew(cast, crew)
    }
}
