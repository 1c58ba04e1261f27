/*
 * A fixed, ordered set of constants; PaletteGlyph passes M.PALETTE to Mg.
 */
package org.weldador.servemessages

enum class M {
    SEARCH, MORE, COMPOSE, BACK, PLUS, EMOJI, MIC, SEND, GALLERY, CAMERA, VIDEO,
    LOCATION, CONTACT, PHONE, CHAT, BELL, BUBBLE, BLOCK, CLOUD, PALETTE,
    CHEVRON, CHECK, CLOSE, SIM, ARCHIVE, GROUP,
}
