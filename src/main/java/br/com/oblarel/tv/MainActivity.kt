/*
 * Launches the app by installing RedmaxTvApp as the activity's entire Compose content when it is
 * created.
 */
package br.com.oblarel.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RedmaxTvApp()
        }
    }
}
