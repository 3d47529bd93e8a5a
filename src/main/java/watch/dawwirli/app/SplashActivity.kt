package watch.dawwirli.app

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * In-app entry splash: the logo scales in, the wordmark rises in under it with the
 * divider widening beneath, and a glow pulses behind. After a fixed delay it opens
 * MainActivity and fades out.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var breathing: ObjectAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splashscreen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val glow = findViewById<View>(R.id.splashGlow)
        val logo = findViewById<ImageView>(R.id.splashLogo)
        val title = findViewById<TextView>(R.id.splashTitle)
        val divider = findViewById<View>(R.id.splashDivider)
        val tagline = findViewById<TextView>(R.id.splashTagline)

        val smooth = DecelerateInterpolator()

        // Glow halo fades up and breathes.
        glow.alpha = 0f
        glow.animate().alpha(1f).setDuration(900).start()
        breathing = ObjectAnimator.ofPropertyValuesHolder(
            glow,
            PropertyValuesHolder.ofFloat("scaleX", 1f, 1.14f),
            PropertyValuesHolder.ofFloat("scaleY", 1f, 1.14f)
        ).apply {
            duration = 1600
            // Reverse mode breathes 1 → 1.14 → 1, each leg taking 1600 ms. It repeats with no end
            // of its own, so onDestroy cancels it.
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }

        // Logo fades in and scales up with a slight overshoot.
        logo.alpha = 0f
        logo.scaleX = 0.6f
        logo.scaleY = 0.6f
        // The overshoot pushes the scale briefly past 1 before it settles.
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(820).setInterpolator(OvershootInterpolator(1.3f)).start()

        // Wordmark rises in under the logo.
        title.alpha = 0f
        title.translationY = 30f
        // The staggered delays run the title at 450–1100 ms, the divider at 720–1240 ms and the
        // tagline at 950–1600 ms. All finish well before the 3500 ms handoff.
        title.animate().alpha(1f).translationY(0f)
            .setStartDelay(450).setDuration(650).setInterpolator(smooth).start()

        // Divider draws out.
        divider.scaleX = 0f
        divider.animate().scaleX(1f).setStartDelay(720).setDuration(520).setInterpolator(smooth).start()

        tagline.alpha = 0f
        tagline.translationY = 22f
        tagline.animate().alpha(1f).translationY(0f)
            .setStartDelay(950).setDuration(650).setInterpolator(smooth).start()

        // Hand off to MainActivity after a fixed delay and fade this window out.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            // If this activity is already finishing or destroyed, for example after Back or a
            // rotation, MainActivity is not opened.
            if (isFinishing || isDestroyed) return@postDelayed
            startActivity(Intent(this, MainActivity::class.java))
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }, 3500)
    }

    override fun onDestroy() { breathing.cancel(); super.onDestroy() }
}
