package info.obvobex.startrackwebservices.settings

/** What the settings screen asks of its host: the logout confirmation and the photo source sheet. */
interface SettingsCallbacks {
    fun onLogoutClick()

    /**
     * Shows the sheet of photo sources for the user card.
     */
    fun onPhotoClick()
}
