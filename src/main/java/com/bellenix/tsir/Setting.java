/*
 * Runs a four-page setup wizard in a ViewPager and hands the collected entries to SettingConfig.
 * Each page's OK callback moves the pager one page forward. Each back callback moves it one page
 * back, except that step one's back finishes the activity. The last page's OK reads the text of
 * all four pages into an Intent and starts SettingConfig for a result. Pages are first looked up
 * among the fragments the fragment manager kept, so after a re-creation the callbacks are wired to
 * the instances actually on screen.
 */
package com.bellenix.tsir;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class Setting extends FragmentActivity {
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQUEST_SETTING_CONFIG = 100;
	Context context;
	ViewPager vp = null;

	SettingFragmentStepOne settingFragmentStepOne;
	SettingFragmentStepTwo settingFragmentStepTwo;
	SettingFragmentStepThree settingFragmentStepThree;
	SettingFragmentStepFour settingFragmentStepFour;

	/**
	 * fragmentList and titleList are kept in the same order, so index i is page i and its title.
	 * The adapter gets these same list objects, not copies.
	 */
	List<Fragment> fragmentList = new ArrayList<Fragment>();
	List<String> titleList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevices);

		context = this;

		vp = (ViewPager) findViewById(R.id.addDevicesViewPager);

		// After a re-creation the pages that the system restored are the ones shown, so they take
		// the callbacks and give the fields.
		settingFragmentStepOne = (SettingFragmentStepOne) restored(0, new SettingFragmentStepOne());
		settingFragmentStepTwo = (SettingFragmentStepTwo) restored(1, new SettingFragmentStepTwo());
		settingFragmentStepThree = (SettingFragmentStepThree) restored(2, new SettingFragmentStepThree());
		settingFragmentStepFour = (SettingFragmentStepFour) restored(3, new SettingFragmentStepFour());

		fragmentList.add(settingFragmentStepOne);
		fragmentList.add(settingFragmentStepTwo);
		fragmentList.add(settingFragmentStepThree);
		fragmentList.add(settingFragmentStepFour);

		titleList.add("Step 1");
		titleList.add("Step 2");
		titleList.add("Step 3");
		titleList.add("Step 4");

		// Besides moving to page 1, this hides the soft keyboard using step two's edit text.
		settingFragmentStepOne.setOKCallBack(new CallBackInterface() {
			@Override
			public void callBack() {
				vp.setCurrentItem(1, true);
				settingFragmentStepTwo.hideKey();
			}
		});

		settingFragmentStepTwo.setOKCallBack(new CallBackInterface() {
			@Override
			public void callBack() {
				vp.setCurrentItem(2, true);
			}
		});

		settingFragmentStepThree.setOKCallBack(new CallBackInterface() {
			@Override
			public void callBack() {
				vp.setCurrentItem(3, true);
			}
		});

		settingFragmentStepFour.setOKCallBack(new CallBackInterface() {
			@Override
			public void callBack() {
				// The four page texts are read at click time, in page order, under the keys
				// SettingConfig reads back. A page whose view was never created gives a null
				// extra, because getEditTextString returns null then.
				Intent intent = new Intent(Setting.this, SettingConfig.class);
				intent.putExtra("name",
						settingFragmentStepOne.getEditTextString());
				intent.putExtra("WiFiName",
						settingFragmentStepTwo.getEditTextString());
				intent.putExtra("WiFiPassword",
						settingFragmentStepThree.getEditTextString());
				intent.putExtra("IP",
						settingFragmentStepFour.getEditTextString());
				startActivityForResult(intent, REQUEST_SETTING_CONFIG);
			}
		});

		// Only step one's back leaves the wizard; the other back callbacks step to the previous
		// page.
		settingFragmentStepOne.setCancleCallBack(new CallBackInterface() {

			@Override
			public void callBack() {
				finish();
			}
		});

		settingFragmentStepTwo.setCancleCallBack(new CallBackInterface() {

			@Override
			public void callBack() {
				vp.setCurrentItem(0, true);
			}
		});

		settingFragmentStepThree.setCancleCallBack(new CallBackInterface() {

			@Override
			public void callBack() {
				vp.setCurrentItem(1, true);
				settingFragmentStepTwo.hideKey();
			}
		});

		settingFragmentStepFour.setCancleCallBack(new CallBackInterface() {

			@Override
			public void callBack() {
				vp.setCurrentItem(2, true);
			}
		});

		// The adapter is set only after every callback is wired.
		myPagerAdapter adapter = new myPagerAdapter(getSupportFragmentManager(),
				fragmentList, titleList);
		vp.setAdapter(adapter);
	}

	/**
	 * The page at this position that the pager's adapter added before a re-creation, else page.
	 */
	private Fragment restored(int position, Fragment page) {
		// The tag has the form FragmentPagerAdapter uses for the pages it adds, built from the
		// pager id and the position. For example, position 2 looks up the restored step three.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.addDevicesViewPager + ":" + position);
		return fragment != null ? fragment : page;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request, OK or cancelled, closes the wizard; other request codes are
		// ignored.
		switch (requestCode) {
		case REQUEST_SETTING_CONFIG:
			finish();
			break;
		}
	}

	/**
	 * Serves pages and titles by index from the two lists built in onCreate.
	 */
	class myPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList;
		private List<String> titleList;

		public myPagerAdapter(FragmentManager fm,
				List<Fragment> fragmentList, List<String> titleList) {
			super(fm);
			this.fragmentList = fragmentList;
			this.titleList = titleList;
		}

		@Override
		public Fragment getItem(int position) {
			// A null or empty list gives null; otherwise the position must lie within 0..size-1.
			return (fragmentList == null || fragmentList.size() == 0) ? null
					: fragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position with no title, e.g. 4 with four titles, gets an empty title.
			return titleList.size() > position ? titleList.get(position) : "";
		}

		@Override
		public int getCount() {
			return (fragmentList == null ? 0 : fragmentList.size());
		}
	}
}
