/*
 * Exercises small views and helpers on a Robolectric activity: how AspectRatioImageView measures
 * under each flag value and under an ancestor cap, how DetachingRecyclerView drops its adapter
 * when detached, how AnimationStarter skips a GONE view, and how the app's Glide setup decodes an
 * opaque PNG.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StandaloneViewsTest {
	/**
	 * JUnit makes a new test instance per test, so every test gets its own freshly set-up
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * aspectFlags is passed as a string, and widthRatio and maxSizeParent are added only when
	 * given. The 100x50 drawable gives every view here a 2:1 aspect ratio.
	 */
	private AspectRatioImageView imageView(String flags, String widthRatio, String parentId) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags);
		if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
		if (parentId != null) builder.addAttribute(R.attr.maxSizeParent, parentId);
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		// Flag "1" derives height from width: an exact width of 300 gives 300 * 50 / 100 = 150.
		AspectRatioImageView width = imageView("1", null, null);
		width.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// Flag "2" derives width from height: an exact height of 100 gives 100 * 100 / 50 = 200,
		// which fits within AT_MOST 1000.
		AspectRatioImageView height = imageView("2", null, null);
		height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100));
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		// With flag "3" and an exact 300x200, the result 300x150 fits 2:1 inside both sizes;
		// taking the width from the height of 200 would need 400, which exceeds 300.
		AspectRatioImageView both = imageView("3", null, null);
		both.measure(exactly(300), exactly(200));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		// maxSizeParent names this ancestor by id, and its 400x400 layout params supply the size
		// that caps the view.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = imageView("1", "0.5", "@android:id/content");
		ancestor.addView(view);
		// The width of 300 is not what sets the height; the 400 * 0.5 = 200 cap gives 200 * 50 /
		// 100 = 100.
		view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// 400 * 0.5 caps the width that drives the height.
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		// The list is shown, and then the content view is replaced, which detaches the list from
		// the window.
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			@Override public int getItemCount() { return 1; }
		});
		activity.setContentView(list);
		activity.setContentView(new View(activity));
		assertNull(list.getAdapter());
	}

	@Test
	public void animationStarterSkipsAGoneView() {
		View gone = new View(activity);
		gone.setVisibility(View.GONE);
		View invisible = new View(activity);
		invisible.setVisibility(View.INVISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		// The same animation object goes to both views; only the INVISIBLE one receives it, so
		// only GONE is skipped.
		new AnimationStarter(gone, animation).run();
		new AnimationStarter(invisible, animation).run();
		assertNull(gone.getAnimation());
		assertSame(animation, invisible.getAnimation());
	}

	@Test
	public void glideDecodesAnOpaqueImageAsArgb8888() throws Exception {
		// Glide's own default decodes an image without alpha as RGB_565; the registered module asks for ARGB_8888.
		File png = new File(activity.getCacheDir(), "opaque.png");
		// TYPE_INT_RGB has no alpha channel, so the written 4x4 PNG is opaque.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final Bitmap[] bitmap = new Bitmap[1];
		// The SimpleTarget asks Glide for a 4x4 Bitmap; onResourceReady stores it in the
		// one-element array.
		Glide.with(activity.getApplicationContext()).load(png).asBitmap().into(new SimpleTarget<Bitmap>(4, 4) {
			@Override public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
				bitmap[0] = resource;
			}
		});
		// Glide decodes off the main thread and posts the result to it, so the loop idles the main
		// looper every 20 ms for up to 250 rounds, about five seconds.
		for (int i = 0; i < 250 && bitmap[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// If no bitmap arrived in time, bitmap[0] is still null and this line throws
		// NullPointerException instead of failing the assertion.
		assertEquals(Bitmap.Config.ARGB_8888, bitmap[0].getConfig());
	}
}
