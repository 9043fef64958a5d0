/*
 * Lets the user pick a notification sound from a fixed list, plays a preview on each tap, and
 * saves the choice to the server. onCreate turns the intent extra into a Ringtone and preselects
 * its row in a single-selection SoundAdapter, and each row tap calls playSound with that row's
 * position. The OK menu item reads the adapter's selected position and finishes at once if the
 * choice is unchanged; otherwise it sends the file name through api. There is at most one
 * MediaPlayer, held in mediaPlayer and released before each new preview and in onPause.
 */
package com.zalvaza.himabu.setting.activity

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.feed.adapter.SelectableRecyclerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick
import kotlinx.android.synthetic.main.activity_sound_settings.*

class SoundSettingActivity : BaseActivity() {

    // The order of the constants matters: adapter positions, soundUri and the OK handler all index
    // Ringtone.values(), so reordering changes which row plays and saves which sound.
    enum class Ringtone(
        val fileName: String,
        @StringRes
        val nameResId: Int,
    ) {
        Notif("notif.caf", R.string.ringtone_normal),
        Woo("woo.caf", R.string.ringtone_zombie),
        Boon("boon.caf", R.string.ringtone_car),
        Nya("nya.caf", R.string.ringtone_cat),
        Guitar("electric_guiter.caf", R.string.ringtone_guitar),
    }

    // Stays Notif when the intent has no extra or its name matches no constant.
    private var selectedRingtone: Ringtone = Ringtone.values().first()

    // Built once on first use, with one Uri per Ringtone in enum order so that soundUri[position]
    // matches the adapter row. Notif uses the system default notification sound. The others point
    // to raw resources named by the file name without ".caf", e.g. "nya.caf" becomes raw/nya.
    private val soundUri by lazyNone {
        Ringtone.values().map {
            when (it) {
                Ringtone.Notif -> {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
                else -> {
                    Uri.parse("android.resource://${packageName}/raw/" +
                            it.fileName.replace(".caf","")
                    )
                }
            }
        }
    }

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_settings)
        setTitle(R.string.ringtone_title)

        // The extra holds the displayed (localized) name of the ringtone
        intent.getStringExtra(EXTRA_SELECTED_RINGTONE_NAME)?.let { name ->
            selectedRingtone = Ringtone.values().find { getString(it.nameResId) == name }
                ?: Ringtone.values().first()
        }

        recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            addItemDecoration(GridSpacingDecoration(R.color.divider, 1f))

            SoundAdapter(
                context,
                Ringtone.values(),
                ::playSound
            ).also {
                // For example, Nya gives index 3; selecting before the adapter is attached lets
                // the first bind draw the check mark.
                val index = Ringtone.values().indexOf(selectedRingtone)
                it.select(index)
                adapter = it
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.add(R.string.common_ok).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnThrottledItemClick {
                // onCreate preselects one row and the adapter uses single selection, so the first
                // selected position is taken as the chosen Ringtone's index.
                val index = (recyclerView.adapter as SoundAdapter).selectedPositions[0]
                val selectedName = Ringtone.values()[index]
                // An unchanged choice closes the screen without a server call.
                if (selectedRingtone == selectedName) {
                    finish()
                } else {
                    progressDialogManager.showMessageRes(R.string.common_loading)
                    // The request runs on the io scheduler and its result arrives on the main
                    // thread; doOnTerminate dismisses the progress dialog after both success and
                    // error.
                    addDisposable(
                        api.setNotificationSound(selectedName.fileName)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnTerminate { progressDialogManager.dismissDialog() }
                            .subscribe({
                                finish()
                            }, {
                                // On failure the choice is not saved; the dialog's only button
                                // closes the screen.
                                AlertDialog.Builder(this@SoundSettingActivity).run {
                                    setTitle(R.string.error)
                                    setMessage(R.string.error_try_again)
                                    setPositiveButton(R.string.common_got_it) { _, _ -> finish() }
                                    show()
                                }
                            })
                    )
                }
            }

        }
        // Returning true makes the OK item shown.
        return true
    }

    override fun onPause() {
        super.onPause()
        // Stops any preview that is still playing when the screen leaves the foreground.
        releaseMediaPlayer()
    }

    private fun playSound(position: Int) {
        // Releases the previous player first so that only one preview plays at a time.
        releaseMediaPlayer()
        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                setAudioStreamType(AudioManager.STREAM_RING)
                setDataSource(this@SoundSettingActivity, soundUri[position])
                // prepare() is synchronous, which the small local sounds allow before start().
                prepare()
                start()
            }
        } catch (e: Exception) {
            // If setDataSource, prepare or start throws, the assignment never happens, so
            // mediaPlayer stays null and only this new player needs releasing.
            player.release()
        }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        // Clearing the field makes a second call a no-op.
        mediaPlayer = null
    }

    class SoundAdapter(
        context: Context,
        private val ringtones: Array<Ringtone>,
        private val onPlayClick: (position: Int) -> Unit
    ) : SelectableRecyclerAdapter() {
        private val checkIcon = context.getTintedDrawable(R.drawable.ic_check, R.color.ic_blue)

        init {
            // The OK handler depends on this by reading only the first selected position.
            singleSelection = true
        }

        override fun getItemCount(): Int = ringtones.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sound_setting, parent, false)
            return SoundViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? SoundViewHolder)?.run {
                val name = ringtones[position]
                nameView.text = itemView.resources.getString(name.nameResId)
                selectIcon.setImageDrawable(if (isSelected(position)) checkIcon else null)
                // A tap selects the row, shows its check mark at once and plays the preview.
                holder.itemView.setOnClickListener {
                    select(position)
                    selectIcon.setImageDrawable(checkIcon)
                    onPlayClick(position)
                }
            }
        }

        class SoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.name)
            val selectIcon: ImageView = itemView.findViewById(R.id.select_imageview)
        }
    }

    companion object {
        /**
         * The value must equal one nameResId string in the current locale; otherwise Notif is
         * preselected.
         */
        const val EXTRA_SELECTED_RINGTONE_NAME = "selected_name"
    }
}
