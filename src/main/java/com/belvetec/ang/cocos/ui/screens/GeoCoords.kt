package com.belvetec.ang.cocos.ui.screens

/**
 * ISO-3166-1 alpha-2 country code → approximate lat/lng of a major city in that country.
 */
object GeoCoords {
    /**
     * In degrees; south latitudes and west longitudes are negative.
     */
    data class LatLng(val lat: Double, val lng: Double)

    /**
     * Keys must be upper-case two-letter codes, because forCountry uppercases its input before
     * lookup.
     */
    private val COORDS: Map<String, LatLng> = mapOf(
        // Europe
        "RU" to LatLng(55.751, 37.618),   // Moscow
        "FI" to LatLng(60.170, 24.938),   // Helsinki
        "SE" to LatLng(59.329, 18.069),   // Stockholm
        "NO" to LatLng(59.914, 10.752),   // Oslo
        "DK" to LatLng(55.676, 12.568),   // Copenhagen
        "DE" to LatLng(50.110, 8.682),    // Frankfurt
        "NL" to LatLng(52.370, 4.895),    // Amsterdam
        "FR" to LatLng(48.857, 2.352),    // Paris
        "GB" to LatLng(51.507, -0.128),   // London
        "IE" to LatLng(53.349, -6.260),   // Dublin
        "ES" to LatLng(40.417, -3.703),   // Madrid
        "PT" to LatLng(38.722, -9.139),   // Lisbon
        "IT" to LatLng(41.902, 12.496),   // Rome
        "CH" to LatLng(47.376, 8.541),    // Zurich
        "AT" to LatLng(48.208, 16.373),   // Vienna
        "PL" to LatLng(52.230, 21.012),   // Warsaw
        "CZ" to LatLng(50.075, 14.437),   // Prague
        "LV" to LatLng(56.949, 24.105),   // Riga
        "LT" to LatLng(54.687, 25.280),   // Vilnius
        "EE" to LatLng(59.437, 24.754),   // Tallinn
        "RO" to LatLng(44.427, 26.103),   // Bucharest
        "BG" to LatLng(42.698, 23.319),   // Sofia
        "GR" to LatLng(37.984, 23.728),   // Athens
        "HU" to LatLng(47.498, 19.040),   // Budapest
        // Near East / Central Asia / Caucasus
        "UA" to LatLng(50.450, 30.523),   // Kyiv
        "TR" to LatLng(41.008, 28.978),   // Istanbul
        "AE" to LatLng(25.205, 55.271),   // Dubai
        "IL" to LatLng(32.085, 34.781),   // Tel Aviv
        "KZ" to LatLng(51.169, 71.449),   // Astana
        "GE" to LatLng(41.716, 44.783),   // Tbilisi
        "AM" to LatLng(40.179, 44.499),   // Yerevan
        // Americas
        "US" to LatLng(40.713, -74.006),  // New York
        "CA" to LatLng(43.651, -79.347),  // Toronto
        "BR" to LatLng(-23.551, -46.633), // São Paulo
        // Asia-Pacific
        "IN" to LatLng(28.614, 77.209),   // Delhi
        "SG" to LatLng(1.352, 103.820),   // Singapore
        "HK" to LatLng(22.319, 114.170),  // Hong Kong
        "JP" to LatLng(35.690, 139.692),  // Tokyo
        "KR" to LatLng(37.567, 126.978),  // Seoul
        "CN" to LatLng(31.230, 121.474),  // Shanghai
        "AU" to LatLng(-33.868, 151.209), // Sydney
        "ZA" to LatLng(-26.205, 28.050),  // Johannesburg
        // Extra EU / Balkans / Baltics
        "MD" to LatLng(47.011, 28.864),   // Chisinau
        "RS" to LatLng(44.787, 20.449),   // Belgrade
        "BY" to LatLng(53.902, 27.562),   // Minsk
        "CY" to LatLng(35.186, 33.382),   // Nicosia
        "LU" to LatLng(49.611, 6.131),    // Luxembourg
        "BE" to LatLng(50.851, 4.352),    // Brussels
        "SK" to LatLng(48.146, 17.107),   // Bratislava
        "SI" to LatLng(46.056, 14.508),   // Ljubljana
        "HR" to LatLng(45.815, 15.982),   // Zagreb
        // LatAm / SEA
        "MX" to LatLng(19.433, -99.133),  // Mexico City
        "AR" to LatLng(-34.604, -58.382), // Buenos Aires
        "TH" to LatLng(13.756, 100.502),  // Bangkok
        "VN" to LatLng(21.028, 105.804),  // Hanoi
        "ID" to LatLng(-6.208, 106.846),  // Jakarta
    )

    fun forCountry(code: String?): LatLng? {
        // Null, empty or whitespace-only codes return null without touching the map.
        if (code.isNullOrBlank()) return null
        // Spaces and case are ignored, so " de " finds Frankfurt; unlisted codes return null.
        return COORDS[code.trim().uppercase()]
    }

    /** ISO-3166-1 alpha-2 → regional-indicator flag emoji (🇷🇺). Empty/unknown → 🌐. */
    fun flagEmoji(code: String?): String {
        val cc = code?.trim()?.uppercase() ?: ""
        // Anything but exactly two ASCII letters, null included, falls back to the globe symbol.
        if (cc.length != 2 || !cc.all { it in 'A'..'Z' }) return "🌐"
        // Shifts 'A' to U+1F1E6, the first regional indicator; 'R' is 17 letters on, giving
        // U+1F1F7.
        val base = 0x1F1E6 - 'A'.code
        // Each indicator lies above U+FFFF, so toChars yields a surrogate pair and the result has
        // length 4.
        return String(Character.toChars(cc[0].code + base)) + String(Character.toChars(cc[1].code + base))
    }
}
