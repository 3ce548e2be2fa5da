// The README's start command, not a test: MainActivity under Robolectric against the media server stand-in
// with its sample library; prints the texts on screen and writes the screen to target/screen.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.jellyclient2025.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val server = MediaServerStub()
        Screen.signIn(RuntimeEnvironment.getApplication(), server.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.waitFor("the library") { Screen.texts(activity).isNotEmpty() }
        println("On screen:\n" + Screen.texts(activity).joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
