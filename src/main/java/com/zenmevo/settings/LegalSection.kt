package com.zenmevo.settings

// A legal document section: bold heading + paragraphs (resource IDs, translation-ready).
data class LegalSection(val heading: Int, val paragraphs: List<Int>)
