/*
 * Pairs an announced user with a rank, row and side flag.
 */
package views

import app.chat.room.AnnouncedUser

data class Item(val user: AnnouncedUser, val rank: Int, val row: Int, val isLeftSide: Boolean)
