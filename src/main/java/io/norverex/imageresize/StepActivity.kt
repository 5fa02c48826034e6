package io.norverex.imageresize

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A flow's activity: each step is a fragment that replaces the one before it. The last step's
 * continue button finishes the activity, which returns to the main screen.
 */
abstract class StepActivity : AppCompatActivity() {

    abstract fun firstStep(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The steps keep their listener and inputs in plain fields, so a recreated activity starts
        // its flow again.
        showStep(firstStep())
    }

    fun showStep(step: Fragment) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, step).commit()
    }
}
