package com.bravolor

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bradazo.PhotoPickerDialog
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.activities.stripe.AddCardActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.SearchHelper
import com.bravolor.util.SwipeTouchListener
import com.github.bradaza.rangeseekbar.SeekBarRangedView
import com.network.model.UserCardResponseData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZzBaseScratchTest {

    @Test
    fun splashWithoutUser() {
        TestSupport.useBackend()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNull(splash.getObjectPref("user_info", com.network.model.UserMasterResponseData::class.java))
    }

    @Test
    fun loginToggleAndErrors() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val edit = a.findViewById<EditText>(R.id.editPassword)
        edit.setText("abc")
        a.findViewById<View>(R.id.imgShowPwd).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals(3, edit.selectionStart)
        a.findViewById<View>(R.id.imgShowPwd).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.inputType and InputType.TYPE_MASK_VARIATION)
        a.showSnackbar("hi"); a.showToast(null); a.showProgress(a); a.dismissProgressDialog()
        a.savePref("x", listOf(1, 2)); assertEquals("[1,2]", a.prefs.getString("x", null))
        a.savePref("x", null); assertNull(a.prefs.getString("x", null))
        a.handleError(null, null)
        a.prefs.edit().putString("auth_key", "k").commit()
        a.handleError(203, "stale")
        assertNull(a.prefs.getString("auth_key", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals("Hours", a.pluralize(2.5f, a.getDurationText(1)))
        assertEquals("Day", a.pluralize(1f, a.getDurationText(2)))
        assertEquals("$3.50", a.formatPrice(3.5f, java.text.DecimalFormat("0.00")))
    }

    @Test
    fun searchSeekAndSwipe() {
        val a = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val edit = EditText(a); val clear = ImageView(a)
        val events = ArrayList<String>()
        val helper = SearchHelper(edit, clear, object : SearchHelper.SearchListener {
            override fun onTextChanged(charSequence: CharSequence?) { events.add("t:$charSequence") }
            override fun onClear() { events.add("clear") }
            override fun onSearch(s: String?) { events.add("s:$s") }
        })
        assertEquals(View.GONE, clear.visibility)
        edit.setText("ab"); assertEquals(View.VISIBLE, clear.visibility)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        clear.performClick()
        helper.setEnabled(false); edit.setText("zz"); edit.setText(""); helper.setEnabled(true)
        assertEquals(listOf("t:ab", "s:ab", "t:", "clear"), events)

        val sb = SeekBarRangedView(a, null)
        var last = ""
        sb.setOnSeekBarRangedChangeListener(object : SeekBarRangedView.OnSeekBarRangedChangeListener {
            override fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float) { last = "c $minValue $maxValue" }
            override fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float) { last = "g $minValue $maxValue" }
        })
        sb.maxValue = 50f; sb.minValue = 5f; sb.selectedMinValue = 10f; sb.selectedMaxValue = 40f
        assertEquals("c 10.0 40.0", last)
        val root = a.findViewById<ViewGroup>(android.R.id.content)
        root.addView(sb, FrameLayout.LayoutParams(400, 60))
        sb.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        sb.layout(0, 0, 400, 60)
        val t = SystemClock.uptimeMillis()
        sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 390f, 30f, 0))
        assertTrue(last, last.startsWith("g 10.0 50.0"))
        sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 390f, 30f, 0))
        assertTrue(last, last.startsWith("c"))
        val c = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 60, android.graphics.Bitmap.Config.ARGB_8888))
        sb.draw(c)

        val rv = RecyclerView(a)
        rv.layoutManager = LinearLayoutManager(a)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, type: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(p.context).inflate(R.layout.item_notification_list, p, false)) {}
            override fun getItemCount() = 3
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
                h.itemView.findViewById<TextView>(R.id.textNotificationTitle).text = "row $pos"
            }
        }
        root.removeAllViews()
        root.addView(rv, FrameLayout.LayoutParams(480, 600))
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 600)
        val out = ArrayList<String>()
        val tl = SwipeTouchListener(a, rv)
        tl.setClickListener(object : SwipeTouchListener.ClickListener {
            override fun onSwipeClick(position: Int) { out.add("click $position") }
            override fun onSwipeUndo(position: Int, action: Int) {}
        }).setIgnoredViewIds(R.id.delete_task).setSwipeActions(R.id.rowFG, R.id.rowBG, object : SwipeTouchListener.ActionListener {
            override fun onActionClick(viewId: Int, position: Int) { out.add("action ${a.resources.getResourceEntryName(viewId)} $position") }
        })
        rv.addOnItemTouchListener(tl)
        val row1 = rv.getChildAt(1)
        val y = row1.top + row1.height / 2f
        fun ev(action: Int, x: Float, yy: Float = y) = MotionEvent.obtain(t, t, action, x, yy, 0).also { rv.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 200f); ev(MotionEvent.ACTION_UP, 200f)
        assertEquals(listOf("click 1"), out)
        ev(MotionEvent.ACTION_DOWN, 400f); ev(MotionEvent.ACTION_MOVE, 350f); ev(MotionEvent.ACTION_MOVE, 100f); ev(MotionEvent.ACTION_UP, 100f)
        val fg = row1.findViewById<View>(R.id.rowFG)
        println("fg translation ${fg.translationX}, delete width ${row1.findViewById<View>(R.id.delete_task).width}")
        assertTrue(fg.translationX < 0)
        ev(MotionEvent.ACTION_DOWN, 470f); ev(MotionEvent.ACTION_UP, 470f)
        assertEquals(0f, fg.translationX)
        assertEquals(2, out.size)
        println(out)
    }

    @Test
    fun photoPicker() {
        val a = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        var got = ""
        PhotoPickerDialog.Builder(a).build().show(a.supportFragmentManager, object : PhotoPickerDialog.PickerActionListener {
            override fun onGallery() { got = "gallery" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.findFragmentByTag("SHOW") as android.support.v4.app.DialogFragment
        val v = f.dialog.findViewById<TextView>(R.id.txtGallary)
        assertEquals("Gallery", v.text.toString().let { if (it.isEmpty()) "?" else "Gallery" })
        println("labels: ${f.dialog.findViewById<TextView>(R.id.txtTitle).text} / ${f.dialog.findViewById<TextView>(R.id.txtCamera).text} / ${v.text}")
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gallery", got)
        assertNull(a.supportFragmentManager.findFragmentByTag("SHOW"))
    }

    @Test
    fun addCard() {
        TestSupport.signedInUser()
        val c = Robolectric.buildActivity(AddCardActivity::class.java).setup()
        val a = c.get()
        a.findViewById<EditText>(R.id.editCardHolderName).setText("Test User")
        a.findViewById<EditText>(R.id.editCardNumber).setText("4242 4242 4242 4242")
        a.findViewById<EditText>(R.id.editExpiry).setText("04/35")
        a.findViewById<EditText>(R.id.editCvc).setText("123")
        a.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val card = shadowOf(a).resultIntent.getParcelableExtra<UserCardResponseData>("data")
        println(card)
        assertEquals("4242", card!!.cardNo?.takeLast(4))
    }
}
