/*
 * Wraps the user list found under the JSON key data, which stays null if that key is absent.
 */
package com.gallevex.thermomixandroid.model.user

import java.io.Serializable

data class UserDataMain(var data:ArrayList<UserData>?):Serializable
