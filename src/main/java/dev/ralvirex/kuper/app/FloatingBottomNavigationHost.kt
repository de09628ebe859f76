/*
 * A FrameLayout that paints a frosted rounded panel behind its children and clips the children to
 * that panel's rounded shape. On Android 12 (API S) and later, each draw renders the part of a
 * source view under the panel, plus a margin, into a small reused bitmap. That bitmap is
 * box-blurred on the CPU and its inner part is stretched over the view's bounds. A tinted overlay
 * and a thin stroke are always drawn on top. Scroll and global-layout listeners, registered while
 * attached, request redraws, and those requests are throttled by minRefreshIntervalMs with one
 * delayed retry. A fixed bitmap passed to setBackdropSnapshot is blurred once and replaces live
 * capture until it is cleared or the view is detached.
 */
package dev.ralvirex.kuper.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

class FloatingBottomNavigationHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Matches the view bounds once onSizeChanged has run; it is the target rect for the backdrop,
     * the overlay and the clip path.
     */
    private val rect = RectF()
    private val clipPath = Path()
    /**
     * Reused source rect that crops the capture's margin off before stretching.
     */
    private val bitmapSrcRect = Rect()
    private val bitmapPaint = Paint(
        Paint.ANTI_ALIAS_FLAG or
            Paint.FILTER_BITMAP_FLAG
    )
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    /**
     * Used both for the capture margin (multiplier floored at 1) and for the blur kernel
     * (multiplier floored at 0.1).
     */
    private val blurRadius by lazy {
        resources.getDimension(R.dimen.bottom_navigation_blur_radius)
    }
    private val cornerRadius by lazy {
        resources.getDimension(R.dimen.bottom_navigation_corner_radius)
    }
    private val strokeWidth by lazy {
        resources.getDimension(R.dimen.bottom_navigation_stroke_width)
    }

    /**
     * Kept between frames while its size stays the same; captureCanvas draws into it, and the two
     * are cleared together when the size or scale changes.
     */
    private var captureBitmap: Bitmap? = null
    private var captureCanvas: Canvas? = null
    private var refreshScheduled = false
    /**
     * True only during source.draw, so that dispatchDraw on this view, reached when the source
     * contains it, returns at once instead of drawing itself again.
     */
    private var isCapturingBackdrop = false
    /**
     * Uptime of the last refresh that was not throttled; requestBackdropRefresh compares it with
     * minRefreshIntervalMs.
     */
    private var lastBackdropRefreshAt = 0L
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var staticBackdropBitmap: Bitmap? = null
    private var backdropSourceView: View? = null

    var overlayColorOverride: Int? = null
        set(value) {
            field = value
            invalidate()
        }
    var strokeColorOverride: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    // Dynamic parameters
    var captureSampleScale: Float = 0.14f
        set(value) {
            // For example, 2f becomes 1f and 0.01f becomes 0.04f; the bitmap size depends on this
            // value, so the cached bitmap is dropped.
            field = value.coerceIn(0.04f, 1f)
            captureCanvas = null
            captureBitmap?.let { it.recycle(); captureBitmap = null }
            requestBackdropRefresh(force = true)
        }
    var minRefreshIntervalMs: Long = 32L
        set(value) {
            // Floors the interval, so 10 becomes 16.
            field = if (value < 16L) 16L else value
        }
    var refreshOnScrollEnabled: Boolean = true
    var refreshOnGlobalLayoutEnabled: Boolean = true
    var blurStrengthMultiplier: Float = 1.0f
        set(value) { field = value; invalidate() }
    var overlayAlphaFraction: Float = 0.5f
        set(value) { field = value; invalidate() }
    var cornerRadiusMultiplier: Float = 1.0f
        set(value) { field = value; invalidateOutline(); invalidate() }
    var strokeAlphaFraction: Float = 0.1f
        set(value) { field = value; invalidate() }

    private val effectiveCornerRadius: Float get() = cornerRadius * cornerRadiusMultiplier

    init {
        setWillNotDraw(false)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, effectiveCornerRadius)
            }
        }
        clipChildren = false
        clipToPadding = false
        // Rendering is clipped to the rounded outline from the provider above, while each child
        // may still draw outside its own bounds inside this view.
        clipToOutline = true
    }

    /**
     * Box blur in place: each output pixel is the truncated mean of every ARGB channel over a
     * (2r+1)² window clipped at the edges. With r=2, an inner pixel averages 25 pixels and a
     * corner pixel averages 9. Reading from src and writing to dst keeps pixels that are already
     * blurred out of later averages. Cost grows with w·h·r².
     */
    private fun blurBitmap(bitmap: Bitmap, radius: Int) {
        if (radius <= 0 || bitmap.width <= 1 || bitmap.height <= 1) return
        val w = bitmap.width
        val h = bitmap.height
        val src = IntArray(w * h)
        val dst = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val yMin = maxOf(0, y - radius); val yMax = minOf(h - 1, y + radius)
                val xMin = maxOf(0, x - radius); val xMax = minOf(w - 1, x + radius)
                var a = 0; var r = 0; var g = 0; var b = 0; var count = 0
                for (ky in yMin..yMax) {
                    val rowOff = ky * w
                    for (kx in xMin..xMax) {
                        val s = src[rowOff + kx]
                        a += Color.alpha(s); r += Color.red(s); g += Color.green(s); b += Color.blue(s)
                        count++
                    }
                }
                dst[y * w + x] = Color.argb(a / count, r / count, g / count, b / count)
            }
        }
        bitmap.setPixels(dst, 0, w, 0, 0, w, h)
    }

    /**
     * Margin equals blurRadius times the multiplier, floored at 1×: with a 24px radius, 0.5 gives
     * 24 and 2 gives 48. It gives the blur real pixels beyond the panel edges.
     */
    private fun calculateBackdropInsetPx(): Int {
        val effectiveBlur = blurRadius * if (blurStrengthMultiplier < 1.0f) 1.0f else blurStrengthMultiplier
        return effectiveBlur.roundToInt()
    }

    /**
     * Returns the cached bitmap if its size matches; otherwise recycles it and allocates a new
     * one. If allocation fails, captureBitmap becomes null and the frame skips the backdrop.
     */
    private fun ensureBitmap(width: Int, height: Int): Bitmap? {
        val existingBitmap = captureBitmap
        if (existingBitmap != null && existingBitmap.width == width && existingBitmap.height == height) {
            return existingBitmap
        }
        existingBitmap?.recycle()
        val newBitmap = runCatching { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }.getOrNull()
        captureBitmap = newBitmap
        return newBitmap
    }

    private fun captureBackdropBitmap(): Bitmap? {
        // Uses rootView when no source view has been set.
        val source = backdropSourceView ?: (rootView ?: return null)
        if (width <= 0 || height <= 0) {
            return null
        }

        val insetPx = calculateBackdropInsetPx()
        val expandedWidth = width + (insetPx * 2)
        val expandedHeight = height + (insetPx * 2)
        // Example: a 400×80 view with a 24px inset gives 448×128 expanded; at scale 0.14 that is
        // 62.72→63 by 17.92→18.
        val bitmapWidth = (expandedWidth * captureSampleScale).roundToInt().coerceAtLeast(1)
        val bitmapHeight = (expandedHeight * captureSampleScale).roundToInt().coerceAtLeast(1)
        val bitmap = ensureBitmap(bitmapWidth, bitmapHeight) ?: return null

        // Clears the last frame and fills any area the source does not cover with the theme
        // background.
        bitmap.eraseColor(resolveBackdropBaseColor())

        val canvas = captureCanvas ?: Canvas(bitmap).also {
            captureCanvas = it
        }
        // Rebinds every time, because ensureBitmap may have swapped the bitmap while the canvas
        // was kept.
        canvas.setBitmap(bitmap)
        canvas.save()

        val selfLocation = IntArray(2)
        val sourceLocation = IntArray(2)
        getLocationOnScreen(selfLocation)
        source.getLocationOnScreen(sourceLocation)

        // Scale maps expanded pixels onto the small bitmap. The translate shifts the source so
        // that the point inset pixels above and left of this view lands at the origin.
        canvas.scale(bitmapWidth / expandedWidth.toFloat(), bitmapHeight / expandedHeight.toFloat())
        canvas.translate(
            (sourceLocation[0] - selfLocation[0] + insetPx).toFloat(),
            (sourceLocation[1] - selfLocation[1] + insetPx).toFloat()
        )

        // The clip is in source coordinates after the translate and limits the draw to the
        // expanded area under the panel.
        val clipLeft = (selfLocation[0] - sourceLocation[0] - insetPx).toFloat()
        val clipTop = (selfLocation[1] - sourceLocation[1] - insetPx).toFloat()
        canvas.clipRect(clipLeft, clipTop, clipLeft + expandedWidth, clipTop + expandedHeight)
        isCapturingBackdrop = true
        source.draw(canvas)
        isCapturingBackdrop = false

        canvas.restore()
        // drawBackdropBitmap needs the inset that matches this capture.
        captureBackdropInsetPx = insetPx
        return bitmap
    }

    private fun resolveBackdropBaseColor(): Int {
        // Get the device theme's background color for padding areas
        return MaterialColors.getColor(
            context, android.R.attr.colorBackground, Color.BLACK
        )
    }

    /**
     * Crops the margin back off by the same fraction it takes of the expanded size. For the 63×18
     * example, 24/448 gives left 3 and right 60, and 24/128 gives top 3 and bottom 15. The
     * coerceAtLeast calls keep right > left and bottom > top.
     */
    private fun drawBackdropBitmap(canvas: Canvas, bitmap: Bitmap, insetPx: Int) {
        if (insetPx <= 0 || width <= 0 || height <= 0) {
            canvas.drawBitmap(bitmap, null, rect, bitmapPaint)
            return
        }

        val expandedWidth = width + (insetPx * 2)
        val expandedHeight = height + (insetPx * 2)
        val insetFractionX = insetPx.toFloat() / expandedWidth.toFloat()
        val insetFractionY = insetPx.toFloat() / expandedHeight.toFloat()
        val left = (insetFractionX * bitmap.width).roundToInt().coerceAtMost(bitmap.width - 1)
        val top = (insetFractionY * bitmap.height).roundToInt().coerceAtMost(bitmap.height - 1)
        val right = (bitmap.width - (insetFractionX * bitmap.width).roundToInt())
            .coerceAtLeast((insetFractionX * bitmap.width).roundToInt() + 1)
        val bottom = (bitmap.height - (insetFractionY * bitmap.height).roundToInt())
            .coerceAtLeast((insetFractionY * bitmap.height).roundToInt() + 1)
        bitmapSrcRect.set(left, top, right, bottom)
        canvas.drawBitmap(bitmap, bitmapSrcRect, rect, bitmapPaint)
    }

    private fun rebuildClipPath() {
        clipPath.reset()
        clipPath.addRoundRect(rect, effectiveCornerRadius, effectiveCornerRadius, Path.Direction.CW)
        clipPath.close()
    }

    /**
     * The kernel works in bitmap pixels: blurRadius × multiplier / 8, at least 2, so 24px gives 3.
     */
    private fun drawBlurredBackdrop(canvas: Canvas) {
        val radius = blurRadius * if (blurStrengthMultiplier < 0.1f) 0.1f else blurStrengthMultiplier
        val r = (radius / 8f).roundToInt().coerceAtLeast(2)

        // Use backdrop capture for blur effect
        val bitmap = staticBackdropBitmap ?: captureBackdropBitmap() ?: return
        // A live capture is taken fresh on every draw, so it is blurred every time; the static
        // snapshot was blurred when it was set.
        if (bitmap !== staticBackdropBitmap) {
            blurBitmap(bitmap, r)
        }
        val insetPx = if (bitmap === staticBackdropBitmap) staticBackdropInsetPx else captureBackdropInsetPx
        drawBackdropBitmap(canvas, bitmap, insetPx)
    }

    /**
     * Redraws happen only on API S and later while attached. With a static snapshot, a non-forced
     * call just invalidates. Example: with a 32ms interval, a last refresh at 100 and now 110, one
     * retry is posted for 22ms later, and it runs forced. Forced calls bypass the throttle.
     */
    private fun requestBackdropRefresh(force: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isAttachedToWindow) {
            return
        }

        if (staticBackdropBitmap != null && !force) {
            invalidate()
            return
        }

        val now = SystemClock.uptimeMillis()
        if (refreshScheduled && !force) {
            return
        }
        if (!force && now - lastBackdropRefreshAt < minRefreshIntervalMs) {
            if (!refreshScheduled) {
                refreshScheduled = true
                val delay = minRefreshIntervalMs - (now - lastBackdropRefreshAt)
                postDelayed({
                    refreshScheduled = false
                    requestBackdropRefresh(force = true)
                }, delay)
            }
            return
        }

        refreshScheduled = false
        lastBackdropRefreshAt = now
        // The capture itself happens in the next draw pass, not here.
        postInvalidateOnAnimation()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (isCapturingBackdrop) {
            return
        }
        // The panel layer goes under the children, which are then clipped to the same rounded
        // path.
        drawBackgroundLayer(canvas)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    private fun drawBackgroundLayer(canvas: Canvas) {
        // Rebuilt on every draw because cornerRadiusMultiplier can change without a size change.
        rebuildClipPath()
        val save = canvas.save()
        canvas.clipPath(clipPath)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            drawBlurredBackdrop(canvas)
        }

        val surfaceColor = MaterialColors.getColor(
            context, com.google.android.material.R.attr.colorSurface, Color.BLACK
        )
        val overlayFill = overlayColorOverride ?: surfaceColor
        // The fraction is clamped and scaled, so 0.5 gives round(127.5) = 128.
        overlayPaint.color = ColorUtils.setAlphaComponent(
            overlayFill,
            (overlayAlphaFraction.coerceIn(0f, 1f) * 255).roundToInt()
        )
        canvas.drawRoundRect(rect, effectiveCornerRadius, effectiveCornerRadius, overlayPaint)

        val onSurfaceColor = MaterialColors.getColor(
            context, com.google.android.material.R.attr.colorOnSurface, Color.WHITE
        )
        strokePaint.color = ColorUtils.setAlphaComponent(
            strokeColorOverride ?: onSurfaceColor,
            (strokeAlphaFraction.coerceIn(0f, 1f) * 255).roundToInt()
        )
        strokePaint.strokeWidth = strokeWidth
        // Drawing half a stroke width inside the bounds keeps the whole stroke inside the clip
        // path.
        val inset = strokeWidth / 2f
        canvas.drawRoundRect(
            inset,
            inset,
            rect.right - inset,
            rect.bottom - inset,
            effectiveCornerRadius,
            effectiveCornerRadius,
            strokePaint
        )

        canvas.restoreToCount(save)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
                if (refreshOnScrollEnabled) requestBackdropRefresh()
            }
            globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                if (refreshOnGlobalLayoutEnabled) requestBackdropRefresh()
            }
            // Both listeners call requestBackdropRefresh, which throttles them, and each can be
            // switched off by its flag.
            viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            requestBackdropRefresh()
        }
    }

    override fun onDetachedFromWindow() {
        // A dead observer can no longer take removals, so removal is tried only while it is alive.
        scrollChangedListener?.let {
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnScrollChangedListener(it)
            }
        }
        globalLayoutListener?.let {
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(it)
            }
        }
        scrollChangedListener = null
        globalLayoutListener = null
        // A delayed retry that fires while the view is detached stops at the attachment check in
        // requestBackdropRefresh.
        refreshScheduled = false
        captureCanvas = null
        captureBitmap?.recycle()
        captureBitmap = null
        // The snapshot passed in is owned here and recycled on detach, so callers must not reuse
        // it afterwards.
        staticBackdropBitmap?.recycle()
        staticBackdropBitmap = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        rebuildClipPath()
        // rect and the clip path are updated on every call, but the capture bitmap is dropped only
        // when the size really changes.
        if (w == oldw && h == oldh) {
            return
        }
        captureCanvas = null
        captureBitmap?.recycle()
        captureBitmap = null
        requestBackdropRefresh()
    }

    private var captureBackdropInsetPx = 0
    private var staticBackdropInsetPx = 0

    /**
     * Blurs the given bitmap in place, so it must be mutable, and takes ownership of it. A
     * different previous snapshot is recycled. Passing the same bitmap again blurs it a second
     * time. Passing null clears the snapshot, so live capture resumes.
     */
    fun setBackdropSnapshot(bitmap: Bitmap?, insetPx: Int = 0) {
        staticBackdropBitmap?.let { previous ->
            if (previous !== bitmap) {
                previous.recycle()
            }
        }
        staticBackdropInsetPx = insetPx.coerceAtLeast(0)
        bitmap?.let {
            val radius = blurRadius * if (blurStrengthMultiplier < 0.1f) 0.1f else blurStrengthMultiplier
            val r = (radius / 8f).roundToInt().coerceAtLeast(2)
            blurBitmap(bitmap, r)
        }
        staticBackdropBitmap = bitmap
        requestBackdropRefresh(force = true)
    }

    /**
     * Passing null makes capture fall back to rootView.
     */
    fun setBackdropSource(view: View?) {
        backdropSourceView = view
        requestBackdropRefresh()
    }
}
