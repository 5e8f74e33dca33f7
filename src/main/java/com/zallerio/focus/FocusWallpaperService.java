/*
 * Live wallpaper service that paints a fixed design and records service and engine lifecycle
 * events through WallpaperLifecycle. Work on FocusControl runs on one background thread, in
 * submission order, so engine callbacks are not blocked by it. The reconciled flag is shared by
 * all engines of one service instance: every preview engine triggers reconciliation, but only the
 * first non-preview engine does. Destroying a preview engine queues cleanup, unless the worker has
 * already been shut down.
 */
package com.zallerio.focus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Draws the focus wallpaper and reports engine lifecycle events to the controller. */
public final class FocusWallpaperService extends WallpaperService {
    /**
     * Tasks run one at a time in submission order, so a preview's cleanup cannot overlap its
     * reconcile.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean reconciled = new AtomicBoolean();

    @Override public void onCreate() {
        super.onCreate();
        WallpaperLifecycle.record(this, "service_create", false, null);
    }

    @Override public Engine onCreateEngine() { return new FocusWallpaperEngine(); }

    @Override public void onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones, which is why engine onDestroy
        // checks isShutdown first.
        worker.shutdown();
        WallpaperLifecycle.record(this, "service_destroy", false, null);
        super.onDestroy();
    }

    private final class FocusWallpaperEngine extends Engine {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            boolean preview = isPreview();
            WallpaperLifecycle.record(FocusWallpaperService.this, "engine_create", preview, null);
            // Every preview reconciles; a non-preview engine reconciles only once per service.
            if (preview || reconciled.compareAndSet(false, true)) {
                worker.execute(() -> {
                    try {
                        new FocusControl(FocusWallpaperService.this).wallpaperEngineCreated(preview);
                    } catch (Exception reconcileFailed) {
                        WallpaperLifecycle.record(FocusWallpaperService.this, "reconcile_failed", preview, null);
                    }
                });
            }
        }
        @Override public void onVisibilityChanged(boolean visible) { if (visible) draw(); }
        @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height); draw();
        }
        @Override public void onDestroy() {
            // The isShutdown check avoids a rejected task when the service is torn down before its
            // engines.
            if (isPreview() && !worker.isShutdown()) worker.execute(() -> {
                try {
                    new FocusControl(FocusWallpaperService.this).wallpaperPreviewDestroyed();
                } catch (Exception cleanupFailed) {
                    WallpaperLifecycle.record(FocusWallpaperService.this, "preview_cleanup_failed", true, null);
                }
            });
            WallpaperLifecycle.record(FocusWallpaperService.this, "engine_destroy", isPreview(), null);
            super.onDestroy();
        }

        /**
         * Sizes scale with the canvas. Example on 1080×2400: center 540, eyes 1032, radius 129.6,
         * stroke max(2, 4.536) = 4.536 px, title text about 49.1 px, footer line at y 1728.
         */
        private void draw() {
            SurfaceHolder holder = getSurfaceHolder(); Canvas canvas = null;
            try {
                // lockCanvas can return null when no surface is ready; the frame is then skipped.
                canvas = holder.lockCanvas(); if (canvas == null) return;
                canvas.drawColor(Color.rgb(31, 49, 43));
                float center = canvas.getWidth() * 0.5f, eyes = canvas.getHeight() * 0.43f;
                float radius = canvas.getWidth() * 0.12f;
                paint.setColor(Color.rgb(218, 226, 204)); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2f, radius * 0.035f));
                canvas.drawCircle(center, eyes, radius, paint);
                // Two mirrored pairs of lines, each rising to a peak 1.25 radius above the
                // circle's center.
                canvas.drawLine(center - radius * .85f, eyes - radius * .5f, center - radius * .65f,
                        eyes - radius * 1.25f, paint);
                canvas.drawLine(center - radius * .65f, eyes - radius * 1.25f, center - radius * .2f,
                        eyes - radius * .95f, paint);
                canvas.drawLine(center + radius * .85f, eyes - radius * .5f, center + radius * .65f,
                        eyes - radius * 1.25f, paint);
                canvas.drawLine(center + radius * .65f, eyes - radius * 1.25f, center + radius * .2f,
                        eyes - radius * .95f, paint);
                // Two filled dots at ±0.35 radius from the center, each 0.06 radius wide.
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(center - radius * .35f, eyes,
                        radius * .06f, paint); canvas.drawCircle(center + radius * .35f, eyes, radius * .06f, paint);
                paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(canvas.getWidth() / 22f);
                canvas.drawText("专注在当下", center, eyes + radius * 2.1f, paint);
                paint.setTextSize(canvas.getWidth() / 34f);
                canvas.drawText("小猫专注 · 帮助与原壁纸恢复请打开应用", center, canvas.getHeight() * 0.72f, paint);
            } catch (IllegalArgumentException rejectedSurface) {
                // The surface was rejected; skip this frame.
            } finally { if (canvas != null) { try { holder.unlockCanvasAndPost(canvas); }
                catch (IllegalArgumentException ignored) {} } }
        }
    }
}
