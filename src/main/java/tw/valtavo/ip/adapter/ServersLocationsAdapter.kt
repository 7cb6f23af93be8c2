/*
 * Lists server regions, where each row shows a title, a random ping icon, a selection check mark
 * and a paid badge. A per-server start time read from the base config decides the row's countdown.
 * If it lies less than an hour back, a countdown to the end of that hour replaces the badge. Once
 * the hour has passed, the start time is reset to 0. Clicks on the row or its check box go to the
 * callback given to the constructor. Each view holder owns its timer, and onViewRecycled cancels
 * it.
 */
package tw.valtavo.ip.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import kotlin.random.Random

import tw.valtavo.ip.R
import tw.valtavo.ip.databinding.ItemviewServerLocationsBinding
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.helper.getServerPingImage
import tw.valtavo.ip.vpn.Server

class ServersLocationsAdapter(context: Context, private val dataset: ArrayList<Server>, private val onClickListener: (Server) -> Unit) :
    RecyclerView.Adapter<ServersLocationsAdapter.MyViewHolder>() {
    /**
     * The context is held weakly. If it has been collected, onBind leaves the row as it is.
     */
    private val contextRef = WeakReference(context)

    inner class MyViewHolder(private val binding: ItemviewServerLocationsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private var countDownTimer: CountDownTimer? = null
        private fun countDownTimer(
            time: Long,
            onUpdateTime: (Long, String) -> Unit,
            onFinishTimer: () -> Unit
        ) {
            // The timer ticks every 1000 ms, and each tick passes the remaining time, raw and
            // formatted, to onUpdateTime.
            countDownTimer = object : CountDownTimer(time, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val formattedTime = formatMillisecondsToTime(millisUntilFinished)
                    onUpdateTime.invoke(millisUntilFinished, formattedTime)
                }

                override fun onFinish() {
                    onFinishTimer.invoke()
                }
            }.start()
        }

        fun cancelTimer() {
            countDownTimer?.cancel()
        }

        fun formatMillisecondsToTime(milliseconds: Long): String {
            // For example, 3,725,000 ms gives secs 5, mins 62 % 60 = 2 and hrs 1, formatted as
            // "01:02:05". Hours wrap at 24.
            val secs = (milliseconds / 1000) % 60
            val mins = (milliseconds / (1000 * 60)) % 60
            val hrs = (milliseconds / (1000 * 60 * 60)) % 24

            return String.format("%02d:%02d:%02d", hrs, mins, secs)
        }

        @SuppressLint("SetTextI18n")
        fun onBind(position: Int) {
            val item = dataset[position]

            contextRef.get()?.let { context ->
                binding.regionTitle.text = item.serverRegion
                binding.root.setOnClickListener {
                    onClickListener(item)
                }
                binding.imvServerPing.setImageResource(getServerPingImage(Random.nextInt(100) + 1))
                val startTime = context.getBaseConfig()
                    .serverSelectedStartTime.invoke(item.id.toString())
                Log.d(TAG, "onBind:startTime $startTime")
                Log.d(TAG, "onBind:System.currentTimeMillis() " + System.currentTimeMillis())
                // A start time of 0, as written by a reset, makes the difference the whole current
                // epoch time, so the row counts as expired.
                var difference = System.currentTimeMillis() - startTime
                Log.d(TAG, "onBind:difference $difference")
                Log.d(
                    TAG,
                    "onBind:difference is grater " + (difference > (60 * 60 * 1000).toLong())
                )
                // For example, a start 20 minutes back gives a difference of 1,200,000 and a
                // remaining time of 3,600,000 − 1,200,000 = 2,400,000 ms, shown as "00:40:00".
                var remainingTime = (60 * 60 * 1000).toLong() - difference
                Log.d(TAG, "onBind:difference remaining Time  $remainingTime")
                // Servers selected more than an hour ago have their start time reset
                if (difference > (60 * 60 * 1000).toLong()) {
                    context.getBaseConfig()
                        .setServerSelectedStartTime.invoke(item.id.toString(), 0)
                    binding.tvCountDownTimmer.beGone()
                } else {
                    Log.d(TAG, "onBind: remainingTime =============$remainingTime")
                    // The new timer is stored in countDownTimer, so cancelTimer can stop it when
                    // the holder is recycled.
                    countDownTimer(remainingTime, { time, formattedTime ->
                        Log.d(TAG, "onBvind: remainingTime $formattedTime")
                        binding.tvCountDownTimmer.beVisible()
                        binding.imvPaid.beGone()
                        binding.tvCountDownTimmer.text = formattedTime
                    },
                        {
                            binding.tvCountDownTimmer.beGone()
                            binding.tvCountDownTimmer.text = "0"
                            context.getBaseConfig()
                                .setServerSelectedStartTime.invoke(item.id.toString(), 0)
                            binding.imvPaid.beVisible()
                        })
                }
                // When no selection is saved, the check box image is not set here.
                if (!context.getBaseConfig().selectedServerCountry.isNullOrEmpty()) {
                    binding.selectionCheckBox.setImageResource(
                        if (context.getBaseConfig().selectedServerCountry.equals(
                                item.id,
                                true
                            )
                        ) R.drawable.ic_server_checked else R.drawable.ic_server_unchecked
                    )
                }
                binding.selectionCheckBox.setOnClickListener {
                    onClickListener(item)
                }

                // This runs after the countdown is set up. While a countdown runs, its ticks hide
                // the badge again.
                if (context.getBaseConfig().isSubscribed) {
                    binding.imvPaid.beGone()
                } else {
                    binding.imvPaid.beVisible()
                }
            }
        }
    }

    private val TAG = "ServersLocationsAdapter"

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding =
            ItemviewServerLocationsBinding.inflate(LayoutInflater.from(contextRef.get()!!), parent, false)
        return MyViewHolder(binding)
    }

    /**
     * Cancelling here keeps an old timer from writing into a view that now shows another server.
     */
    override fun onViewRecycled(holder: MyViewHolder) {
        super.onViewRecycled(holder)
        holder.cancelTimer()
    }
}
