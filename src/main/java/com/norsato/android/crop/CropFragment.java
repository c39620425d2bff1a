/*
 * Hosts a crop editor: onResume builds a CropView over the bitmap given through setBitmap, centres
 * it in crop_view_container, and wires eleven mode buttons plus the ok, apply and cancel buttons
 * to one shared click listener. A mode click switches the CropView's mode and highlights the
 * matching button. Apply reads the view's left, top, right and bottom positions and hands them to
 * the OnCropListener, while cancel only notifies it. setBitmap and setCropListener belong before
 * the fragment resumes, since onResume reads the bitmap field as it stands then and the click
 * paths call the listener.
 */
package com.norsato.android.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import beauty.sweet.camera.selfie.R;

public class CropFragment extends Fragment {
	/**
	 * Image handed to CropView; read only when onResume builds a new view.
	 */
	Bitmap bitmap;

	/**
	 * Built in onResume and added to crop_view_container; its edge positions are what apply
	 * reports.
	 */
	CropView cropView;

	OnCropListener cropListener;

	/**
	 * Set true only in onResume(). Apply and cancel clicks before that are ignored.
	 */
	boolean cropReady = false;

	Context context;

	Activity activity;

	Button[] modeButtons;

	String sourcePath;

	String outputPath;

	/**
	 * One listener instance shared by every button, routing all clicks to myClickHandler.
	 */
	OnClickListener mClickListener = new ButtonClickListener();

	class ButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			myClickHandler(v);
		}
	}

	private void handleCancel() {
		if (cropReady) {
			cropListener.onCancel();
		}
	}

	/**
	 * Reads the edges from cropView at click time and passes them in left, top, right, bottom
	 * order.
	 */
	private void handleApply() {
		if (cropReady) {
			cropListener.onApply(cropView.getLeftPos(), cropView.getTopPos(),
					cropView.getRightPos(), cropView.getBottomPos());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this fragment instance, and so cropView and the other fields, across configuration
		// changes while the view is still re-inflated; onResume tells the two apart by comparing
		// the old crop view's parent with the new container.
		setRetainInstance(true);

		return inflater
				.inflate(R.layout.fragment_crop, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both fields hold the hosting activity; context is what onResume hands to the new
		// CropView.
		context = getActivity();
		this.activity = getActivity();
	}

	public void setBitmap(Bitmap b) {
		bitmap = b;
	}

	public void setCropListener(OnCropListener listener) {
		cropListener = listener;
	}

	/**
	 * Unlike handleCancel, this notifies the listener without checking cropReady, so a listener
	 * must already be set.
	 */
	public void cancelCrop() {
		cropListener.onCancel();
	}

	// Resets every mode button, then marks the one at index as selected.
	void highlightButton(int index) {
		// modeButtons is filled only in onResume() and holds 11 buttons. Calling this earlier, or
		// with an index outside 0..10, throws.
		for (int i = 0; i < modeButtons.length; i++) {
			modeButtons[i].setBackgroundResource(R.drawable.crop_border);
			modeButtons[i].setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),
					R.color.black_50));
		}

		modeButtons[index].setBackgroundResource(R.drawable.crop_border_selected);
		modeButtons[index].setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),
				R.color.white));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void myClickHandler(View v) {
		// button1..button11 map to modes 0..10, matching the indices in modeButtons. button_ok and
		// button_apply_action both apply the crop.
		int i = v.getId();
		if (i == R.id.button1) {
			cropView.setMode(0);
			highlightButton(0);
		} else if (i == R.id.button2) {
			cropView.setMode(1);
			highlightButton(1);
		} else if (i == R.id.button3) {
			cropView.setMode(2);
			highlightButton(2);
		} else if (i == R.id.button4) {
			cropView.setMode(3);
			highlightButton(3);
		} else if (i == R.id.button5) {
			cropView.setMode(4);
			highlightButton(4);
		} else if (i == R.id.button6) {
			cropView.setMode(5);
			highlightButton(5);
		} else if (i == R.id.button7) {
			cropView.setMode(6);
			highlightButton(6);
		} else if (i == R.id.button8) {
			cropView.setMode(7);
			highlightButton(7);
		} else if (i == R.id.button9) {
			cropView.setMode(8);
			highlightButton(8);
		} else if (i == R.id.button10) {
			cropView.setMode(9);
			highlightButton(9);
		} else if (i == R.id.button11) {
			cropView.setMode(10);
			highlightButton(10);
		} else if (i == R.id.button_ok) {
			handleApply();
		} else if (i == R.id.button_apply_action) {
			handleApply();
		} else if (i == R.id.button_cancel_action) {
			handleCancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumed with its view still up, as after leaving the app: the crop view and its mode stay.
		if (cropView != null && cropView.getParent() == getView().findViewById(R.id.crop_view_container)) {
			return;
		}

		sourcePath = null;
		outputPath = null;
		// Set before the buttons exist, but no click can arrive until the listeners are attached
		// further down.
		cropReady = true;
		
		// Sized to the full display width and height in pixels.
		cropView = new CropView(context, sourcePath,
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels, bitmap,
				1);

		RelativeLayout cropViewContainer = (RelativeLayout) getView()
				.findViewById(R.id.crop_view_container);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the view on both axes.
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Adding the view makes the container its parent, which is what the early return above
		// checks on the next resume.
		cropViewContainer.addView(cropView, layoutParams);

		modeButtons = new Button[11];
		modeButtons[0] = getView().findViewById(R.id.button1);
		modeButtons[1] = getView().findViewById(R.id.button2);
		modeButtons[2] = getView().findViewById(R.id.button3);
		modeButtons[3] = getView().findViewById(R.id.button4);
		modeButtons[4] = getView().findViewById(R.id.button5);
		modeButtons[5] = getView().findViewById(R.id.button6);
		modeButtons[6] = getView().findViewById(R.id.button7);
		modeButtons[7] = getView().findViewById(R.id.button8);
		modeButtons[8] = getView().findViewById(R.id.button9);
		modeButtons[9] = getView().findViewById(R.id.button10);
		modeButtons[10] = getView().findViewById(R.id.button11);

		for (Button button : modeButtons) {
			button.setOnClickListener(mClickListener);
		}

		getView().findViewById(R.id.button_ok)
				.setOnClickListener(mClickListener);
		getView().findViewById(R.id.button_apply_action)
				.setOnClickListener(mClickListener);
		getView().findViewById(R.id.button_cancel_action)
				.setOnClickListener(mClickListener);

		// A fresh build always starts in mode 0 with button1 highlighted, so the highlight and the
		// view's mode agree.
		highlightButton(0);
		cropView.setMode(0);

	}

	public interface OnCropListener {
		void onApply(int leftPos, int topPos, int rightPos, int bottomPos);

		void onCancel();
	}

}
