package com.zalvaza.himabu.util

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment

/**
 * Passes one Parcelable "Args" object to a screen: into an Intent's extras for an activity, or
 * into the arguments Bundle of a fragment, always under the same key. Reading throws when no args
 * were put, so screens must be started through their own factory methods.
 */
object FragmentArgs {

    private const val KEY_ARGS = "args"

    /**
     * Puts [args] into the fragment's arguments (created when missing) and returns the fragment.
     */
    fun <F : Fragment> putArgs(fragment: F, args: Parcelable): F {
        fragment.arguments = putArgs(fragment.arguments ?: Bundle(), args)
        return fragment
    }

    fun putArgs(intent: Intent, args: Parcelable): Intent = intent.putExtra(KEY_ARGS, args)

    fun putArgs(bundle: Bundle, args: Parcelable): Bundle {
        bundle.putParcelable(KEY_ARGS, args)
        return bundle
    }

    @Suppress("DEPRECATION")
    fun <T : Parcelable> readArgs(bundle: Bundle): T =
        bundle.getParcelable<T>(KEY_ARGS) ?: throw IllegalArgumentException("No args in $bundle")

    @Suppress("DEPRECATION")
    fun <T : Parcelable> readArgs(intent: Intent): T =
        intent.getParcelableExtra<T>(KEY_ARGS) ?: throw IllegalArgumentException("No args in $intent")
}

fun <T : Parcelable> Bundle.getArgs(): T = FragmentArgs.readArgs(this)

fun <T : Parcelable> Intent.getArgs(): T = FragmentArgs.readArgs(this)

fun <F : Fragment> F.putArgs(args: Parcelable): F = FragmentArgs.putArgs(this, args)

fun Intent.putArgs(args: Parcelable): Intent = FragmentArgs.putArgs(this, args)

fun Bundle.putArgs(args: Parcelable): Bundle = FragmentArgs.putArgs(this, args)
