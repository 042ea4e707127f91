/*
 * Application subclass for the app; it declares no members and no startup logic.
 */
package com.eldavo.app

import android.app.Application

class EldaVoApp : Application()
