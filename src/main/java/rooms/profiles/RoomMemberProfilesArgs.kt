package rooms.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.chat.room.ControlNick
import app.chat.room.RoomPath

/**
 * The arguments of the room member profiles screen, as the factory that builds its
 * [RoomMemberProfilesViewModel] from them.
 */
class RoomMemberProfilesArgs(
    private val roomPath: RoomPath,
    private val beginWith: ControlNick,
    private val singleProfile: Boolean,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RoomMemberProfilesViewModel(roomPath, beginWith, singleProfile) as T
}
