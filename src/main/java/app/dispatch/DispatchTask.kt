/*
 * Runs one of many unrelated actions against an untyped target, chosen by the integer kind, so a
 * single Runnable class can be posted for all of them. Each branch casts target to the type it
 * expects, so kind and target must be paired correctly when the task is built; a mismatch fails
 * with ClassCastException only when run executes. Most branches make a single call. A few carry
 * their own logic: loading the emoji font with balanced trace sections, stepping an overlay window
 * towards a point, draining a queue, and refreshing network state through the private helper.
 */
package app.dispatch

import channel.ChannelHost

import collect.ListPrimitive
import collect.ListUtils

import connectivity.ConnectionHolder

import deferred.DeferredTask

import emoji.ActionCallback
import emoji.EmojiMetadataRepo

import endicon.IconAnimator
import endicon.PopupHost

import events.Publisher
import events.Subscriber

import files.FileMapper
import fonts.FontLoader
import messaging.MessageLoop
import metadata.MetadataParser
import network.NetworkCallbackRef
import operations.PendingOperation
import pending.PendingTask
import playback.PlaybackHandle

import player.Lifecycle
import player.SurfaceHolderListener

import queue.MessageQueue
import broadcast.StateReceiver
import receivers.ReceiverRegistration

import resources.HandleOwner
import resources.RefCounted

import results.EmptyResult

import runners.OneShotRunner
import runners.RunnableHolder

import sections.SectionNames

import session.SessionAction
import session.SessionController

import sheet.SettleTracker
import surface.SurfaceResources
import typeface.TypefaceCompatFactory

import android.content.Context
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.H_2
import androidx.lifecycle.Lifecycle.Event

import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.koushikdutta.async.http.server.AsyncHttpServerResponseImpl
import com.koushikdutta.async.util.IdleTimeout
import com.koushikdutta.async.util.ThrottleTimeout

import io.flutter.plugin.platform.PlatformViewsController
import io.reactivex.rxjava3.disposables.Disposable

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Runnable that performs one of several actions on [target]; [kind] selects the action.
 */
class DispatchTask(val kind: Int, val target: Any?) : Runnable {
    /**
     * Kinds 0 to 28 have their own branches, and any other value falls through to the
     * receiver-unregistering branch. Nothing here stops the same task from being run more than
     * once.
     */
    override fun run() {
        when (kind) {
            0 -> (target as CarouselLayoutManager).m0()
            1 -> (target as DeferredTask).execute()
            2 -> (target as MessageLoop).loop()
            3 -> (target as PendingTask).complete()
            4 -> {
                val view = target as View
                // SHOW_IMPLICIT asks for the soft keyboard without marking the request as an
                // explicit user action.
                view.context.getSystemService(InputMethodManager::class.java).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
            5 -> (target as HandleOwner).handle.release()
            6 -> (target as RefCounted).refCount--
            7 -> {
                val s = target as SettleTracker
                s.scheduled = false
                val behavior = s.behavior as SideSheetBehavior<*>
                val helper = behavior.i
                if (helper != null && helper.continueSettling()) {
                    s.settle(s.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(s.targetState)
                }
            }
            // This posts a new ActionCallback onto the host's queue instead of doing the work
            // inline, so that work runs later from the queue.
            8 -> { val q = target as ChannelHost; (q.queue as MessageQueue).post(ActionCallback(10, q)) }
            9 -> (target as IconAnimator).animate(true)
            // The popup state is read once, so the icon and the stored popupShowing flag always
            // agree.
            10 -> { val q = target as PopupHost; val showing = q.dropdown.isPopupShowing(); q.updateIcon(showing); q.popupShowing = showing }
            11 -> (target as TextInputLayout).d.requestLayout()
            12 -> {
                val s = (target as PlaybackHandle).session
                val periods = s.periodQueue.periods as ListPrimitive
                s.dispatchEvent(s.eventFor(if (!periods.isEmpty()) ListUtils.last(periods) as EmptyResult else null), 1006, SessionAction(28))
            }
            13 -> { // loads the emoji font and builds its metadata repo
                val f = target as FontLoader
                // Returns early if no callback is set. The check is made under f.lock because the
                // callback is also read under that lock when the result is delivered.
                synchronized(f.lock) { f.callback ?: return }
                try {
                    val result = f.fetchFont()
                    val resultCode = result.resultCode
                    // only acquires and releases the lock
                    if (resultCode == 2) synchronized(f.lock) { }
                    // Any non-zero code, including 2 after the empty lock above, becomes an
                    // exception. The outer catch turns it into onFailed.
                    if (resultCode != 0) throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    val repo = try {
                        // Android trace sections must be ended on the same thread in the order
                        // they were begun. Each beginSection here is therefore matched by exactly
                        // one endSection on both the success path and the throwing path.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = f.context
                        val fonts = arrayOf(result)
                        Trace.beginSection(SectionNames.format("TypefaceCompat.createFromFontInfo"))
                        val typeface = try {
                            TypefaceCompatFactory.impl.createFromFonts(context, fonts, 0)
                        } catch (t: Throwable) {
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()
                        val fd = FileMapper.map(f.context, result.uri)
                        // Both the mapped file and the typeface are required; either being null is
                        // reported the same way.
                        if (fd == null || typeface == null) throw RuntimeException("Unable to open file.")
                        val created = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadataRepo(typeface, MetadataParser.parse(fd))
                        } catch (t: Throwable) {
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()
                        created
                    } catch (t: Throwable) {
                        Trace.endSection()
                        throw t
                    }
                    Trace.endSection()
                    // The callback is looked up again under the lock rather than reused from the
                    // earlier check, so a callback cleared meanwhile receives nothing. cleanUp
                    // runs on both the success and failure paths.
                    synchronized(f.lock) { f.callback?.onLoaded(repo) }
                    f.cleanUp()
                } catch (t: Throwable) {
                    synchronized(f.lock) { f.callback?.onFailed(t) }
                    f.cleanUp()
                }
            }
            14 -> (target as Lifecycle).dispatch()
            15 -> {
                val s = target as SessionController
                // The event is dispatched before the subscribers are released, so they still
                // receive it.
                s.dispatchEvent(s.currentEvent(), 1028, SessionAction(27))
                val sub = s.listeners
                val subs = sub.subscribers as CopyOnWriteArraySet<Subscriber>
                // Iterating a CopyOnWriteArraySet walks a snapshot, so the clear that follows
                // cannot disturb this loop. Only subscribers with pendingFlush get a final
                // publish.
                subs.forEach { it.released = true; if (it.pendingFlush) (sub.publisher as Publisher).publish(it.listener, it.flags.build()) }
                subs.clear()
                sub.released = true
            }
            16 -> {
                val s = target as SurfaceResources
                val st = s.surface
                // Listeners are detached from the surface before it is released, and only when a
                // surface exists.
                if (st != null) {
                    (s.listeners as CopyOnWriteArrayList<SurfaceHolderListener>).forEach { it.owner.setVideoSurface(null) }
                }
                // The texture is released before the surface, and both fields are nulled
                // afterwards, so a second run finds nothing left to release.
                s.texture?.release()
                st?.release()
                s.texture = null
                s.surface = null
            }
            17 -> {
                val s = target as H_2
                // If both checks pass in one run, ON_PAUSE is delivered before ON_STOP, because
                // the first block sets the c flag that the second block tests.
                if (s.b == 0) { s.c = true; s.f.handleLifecycleEvent(Event.ON_PAUSE) }
                if (s.a == 0 && s.c) { s.f.handleLifecycleEvent(Event.ON_STOP); s.d = true }
            }
            18 -> (target as com.google.android.material.timepicker.e_2).f()
            19 -> (target as AsyncHttpServerResponseImpl).writeableCallback?.onWriteable()
            // The served library keeps these two bodies in private members.
            20 -> IdleTimeout::class.java.getDeclaredMethod("lambda\$cancel\$0").run { isAccessible = true; invoke(target as IdleTimeout) }
            // getDeclaredMethod throws NoSuchMethodException if the member is absent. Exceptions
            // thrown by the invoked body arrive wrapped in InvocationTargetException.
            21 -> ThrottleTimeout::class.java.getDeclaredMethod("runCallback").run { isAccessible = true; invoke(target as ThrottleTimeout<*>) }
            22 -> { // runs queued operations until the queue is empty or a transaction is open
                val db = target as com.tekartik.sqflite.e_2
                while (true) {
                    val queue = db.f
                    if (queue.isEmpty() || db.l != null) break
                    (queue[0] as PendingOperation).task.run()
                    // The head is removed only after its task finishes. If the task throws, it
                    // stays first in the queue.
                    queue.removeAt(0)
                }
            }
            // pending is cleared only after it runs, so a throwing runnable is left in place.
            23 -> { val b = target as RunnableHolder; b.pending?.let { it.run(); b.pending = null } }
            24 -> OneShotRunner.fire(target as OneShotRunner)
            25 -> { // moves the overlay a third of the way towards its target position
                val t = target as flutter.overlay.window.flutter_overlay_window.a_2
                val params = t.c
                // With x at 100 and t.a at 10, x becomes 90*2/3+10 = 70. Integer division
                // truncates, so a gap of 2 shrinks to 1 and then to 0.
                params.x = (params.x - t.a) * 2 / 3 + t.a
                params.y = (params.y - t.b) * 2 / 3 + t.b
                val svc = t.d
                svc.d?.updateViewLayout(svc.e, params)
                // The loop stops once both axes are within 2 pixels, cancelling both t and svc.o.
                if (Math.abs(params.x - t.a) < 2 && Math.abs(params.y - t.b) < 2) {
                    t.cancel()
                    svc.o.cancel()
                }
            }
            26 -> PlatformViewsController.c(target as PlatformViewsController)
            27 -> (target as Disposable).dispose()
            28 -> refreshNetworkState()
            else -> { val r = target as ReceiverRegistration; (r.context as Context).unregisterReceiver(r.receiver as StateReceiver) }
        }
    }

    /**
     * Applies the current network type to the tracked state, fills in the country code if it
     * is missing and restarts the sampling.
     */
    private fun refreshNetworkState() {
        val t = target as ConnectionHolder
        // Returns without changes when callbackRef yields null.
        val store = t.callbackRef.get() as NetworkCallbackRef? ?: return
        val type = t.typeObserver.networkType()
        store.state.apply {
            synchronized(this) {
                // do we need to update anything at all?
                if ((networkType != 0 && !resetOnTypeChange) || (networkType == type && countryCode != null)) return
                networkType = type
                // For these three type values, only the type is stored; the country, estimate and
                // sample resets below are skipped.
                if (type == 1 || type == 0 || type == 8) return

                if (countryCode == null) {
                    val ctx = context
                    val manager = ctx?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                    val simCountry = manager?.networkCountryIso
                    val code = if (ctx != null && manager != null && !TextUtils.isEmpty(simCountry))
                        // The network country from TelephonyManager is preferred, with the default
                        // locale's country as the fallback. Upper-casing with Locale.US avoids
                        // locale-specific case rules.
                        simCountry!!.uppercase(Locale.US) else Locale.getDefault().country.uppercase(Locale.US)
                    countryCode = code
                }

                estimate = initialEstimate(type)

                val ts = SystemClock.elapsedRealtime()
                // Elapsed time since sampleStartMs is reported only while transfers are active,
                // otherwise 0. The Long difference is truncated to Int.
                report(if (activeTransfers > 0) (ts - sampleStartMs).toInt() else 0, sampleBytes, estimate)
                sampleStartMs = ts
                sampleBytes = 0L
                totalBytes = 0L
                totalElapsedMs = 0L

                // Clearing the sample window, together with the counters above, restarts sampling
                // from this moment.
                samples.entries.clear(); samples.index = -1; samples.count = 0; samples.weight = 0
            }
        }
    }

    /** Creates the task that reports the current media period of [handle]'s session. */
    @Suppress("UNUSED_PARAMETER")
    constructor(handle: PlaybackHandle, value: Int, first: Long, second: Long) : this(12, handle)
}
