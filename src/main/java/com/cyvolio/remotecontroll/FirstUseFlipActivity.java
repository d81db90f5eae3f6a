/*
 * Shows three introduction pages in a ViewPager, each with a dot and a label that mark the current
 * page and jump to it on click. onResume posts GET_SYSTEM_INFO to mHander with a 4-second delay.
 * Handling that message asks RemoteControllEngine for system info, and a successful
 * MSG_SYSTEM_INFO reply replaces systemInfo. Two right-key presses on the last page start
 * ActivateActivity when systemInfo says the device is unbound, or MainActivity otherwise, and then
 * finish this screen. The back key opens a dialog that can close the whole app.
 */
package com.cyvolio.remotecontroll;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FirstUseFlipActivity extends FragmentActivity
{

	private RemoteControllEngine mRemoteControl;

	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	private TextView[] imageCursors; // 图片滑动指针
	private TextView[] textCursors;
	private MyOnPageChangeListener onPageChangeListener;
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Local message code that mHander handles next to the engine's codes. It must differ from
	 * MSG_SYSTEM_INFO, or the switch in mHander would not compile.
	 */
	public static final int GET_SYSTEM_INFO=1500;

	/**
	 * Starts as a new SystemInfo so the right-key check can read isBind before any reply arrives.
	 */
	private SystemInfo systemInfo=new SystemInfo();
	private int mCurrentPage = 0;
	/**
	 * Guard for leaving from the last page. A right press there flips it, and a left press resets
	 * it.
	 */
	private boolean isFirst=true;

	/**
	 * Must match the length of introductionLayouts and the three cursor ids filled in by initUI.
	 */
	private int pageNum = 3;

	private int[] introductionLayouts = { R.layout.introduction_bind_account,R.layout.introduction_add_task,R.layout.introduction_play };

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CloseActivityClass.activityList.add(FirstUseFlipActivity.this);
		RcApplication.context=FirstUseFlipActivity.this;
		setContentView(R.layout.introductory_page);
		mRemoteControl = RemoteControllEngine.getInstance(this);
		mRemoteControl.setActivityHandler(mHander);
		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mRemoteControl.setActivityHandler(mHander);
		/*判断用户登陆状态*/
		Message msg = mHander.obtainMessage();
		msg.what = GET_SYSTEM_INFO;
		mHander.sendMessageDelayed(msg, 4000);
		RcApplication.context=FirstUseFlipActivity.this;
	}

	/**
	 * 初始化UI
	 */
	private void initUI()
	{
		leftArrow = (ImageView) findViewById(R.id.left_arrow);
		rightArrow = (ImageView) findViewById(R.id.right_arrow);
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.VISIBLE);

		// The array index is the page index, and textCursors follows the same order.
		imageCursors = new TextView[pageNum];
		imageCursors[0] = (TextView) findViewById(R.id.bindAccountCursor);
		imageCursors[1] = (TextView) findViewById(R.id.addTaskCursor);
		imageCursors[2] = (TextView) findViewById(R.id.playCursor);

		textCursors = new TextView[pageNum];
		textCursors[0] = (TextView) findViewById(R.id.bindAccountTxt);
		textCursors[1] = (TextView) findViewById(R.id.addTaskTxt);
		textCursors[2] = (TextView) findViewById(R.id.playTxt);

		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();

		for (int i = 0; i < pageNum; i++)
		{
			// Each dot and label gets a listener that carries its page index.
			imageCursors[i].setOnClickListener(new MyOnClickListener(i));
			textCursors[i].setOnClickListener(new MyOnClickListener(i));
			View introductionView = mInflater.inflate(introductionLayouts[i], null);
			listViews.add(introductionView);
		}
		mPager = (ViewPager) findViewById(R.id.vPager);
		onPageChangeListener = new MyOnPageChangeListener();
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(onPageChangeListener);
		// Called by hand because the listener is attached after setCurrentItem(0), so no callback
		// sets the first state of the arrows and cursors.
		onPageChangeListener.onPageSelected(0);
		mPager.requestFocus();
	}

	/**
	 * ViewPager切换页卡监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{

			mCurrentPage = position;
			// Page 0 hides the left arrow, and pages 1 and 2 show both arrows. The right arrow
			// stays on the last page because further right presses leave the introduction.
			switch(mCurrentPage)
			{
				case 0:
					leftArrow.setVisibility(View.INVISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					break;
				case 1:
				case 2:
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					break;
			}

			// The current page's dot and label get the current style and green text, while every
			// other page's get the plain circle and gray text.
			for (int i = 0; i < pageNum; i++)
			{
				if (i == position)
				{
					imageCursors[i].setBackgroundResource(R.drawable.current_circle);
					textCursors[i].setTextColor(getResources().getColor(R.color.green));
				}
				else
				{
					imageCursors[i].setBackgroundResource(R.drawable.circle);
					textCursors[i].setTextColor(getResources().getColor(R.color.gray));
				}
			}

		}
	}

	/**
	 * 标题点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}

		@Override
		public void onClick(View v)
		{
			mPager.setCurrentItem(index);

		}
	}

	private Handler mHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case RemoteControllEngine.MSG_SYSTEM_INFO:
					// On failure the previous systemInfo stays, and the bind check uses it.
					if(msg.arg1 == 0)
					{
						systemInfo = (SystemInfo) msg.obj;
					}
					break;
				case GET_SYSTEM_INFO:
					getSystemInfo();
					break;
				default:
					break;
			}
		}
	};

	public class MyPagerAdapter extends PagerAdapter
	{
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews)
		{
			this.mListViews = mListViews;
		}

		/**
		 * Removes the same view object that instantiateItem added. Page views stay in mListViews
		 * and are never inflated again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public int getCount()
		{
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No state is saved, and restoreState does nothing with what it receives.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
				// Back's key-down is consumed here and opens the exit dialog. Every other back
				// event falls through to the default dispatch.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					showExitDialog();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// After moving left, two right presses are needed again once the last page is
				// reached.
				isFirst=true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// On the last page the first right press only clears isFirst and the second one
				// leaves. For example: from page 1, the first right press moves to page 2, the
				// second clears isFirst, and the third starts the next screen. Only the key-down
				// counts, so that one press is not taken for two.
				if(mCurrentPage == pageNum - 1 && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if(isFirst){
						isFirst=false;
					}else{
						isFirst=true;
						Intent intent = new Intent();
						// An unbound device also clears the global Constant.isBind before the
						// screen switches to ActivateActivity.
						if(!systemInfo.isBind)
						{
							Constant.isBind=false;
							Util.showToast(FirstUseFlipActivity.this, "设备尚未绑定",Toast.LENGTH_LONG);
							intent.setClass(FirstUseFlipActivity.this, ActivateActivity.class);
						}
						else{
							intent.setClass(FirstUseFlipActivity.this, MainActivity.class);
						}
						startActivity(intent);
						// This screen finishes, so back from the next screen does not return here.
						finish();
						overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
					}
				}
				break;
			default:
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	public void showExitDialog()
	{
		final MyDialog dialog = new MyDialog(this,R.style.MyDialog,true);
		dialog.setMessage("您确定要退出程序吗？");
		dialog.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismisses the dialog and finishes this screen first, then plays the shutdown
				// sound, closes the app through CloseActivityClass and RcApplication, and ends the
				// process last.
				dialog.dismiss();
				FirstUseFlipActivity.this.finish();
				RcApplication.shutdownPlaysound.play();
				CloseActivityClass.exitClient(FirstUseFlipActivity.this);
				RcApplication.sApplication.killSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		dialog.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void getSystemInfo()
	{
		// The result comes back as MSG_SYSTEM_INFO on mHander.
		mRemoteControl.getSystemInfo();
	}

}
