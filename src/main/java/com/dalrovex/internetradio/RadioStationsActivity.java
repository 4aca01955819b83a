/*
 * Runs the main radio screen, a ListActivity that shows one of three tabs: a paged list of server
 * stations filtered by country, genre and search text, the user's favourites, or a settings panel.
 * Playback is controlled through a MediaBrowserCompat connection to PlayService: commands go out
 * as named sendCommand calls, and state comes back through the controller callback and
 * parseGetData. The nested Adapter draws rows from the shared stationList, with an optional ad row
 * first and a progress row, and it asks for the next page when the last row of a full page is
 * drawn. Server replies arrive through three Callback fields that merge results into
 * defstationList or favourites and then redraw. The active tab is held as a Boolean tag on
 * menuAllStationsBtn, menuFavouriteBtn and menuSettingsBtn, set through clearMenuColor and the
 * show methods, and most branches read those tags. Settings and favourites are loaded from
 * SharedPreferences in onCreate, and onPause clears that file and writes them back.
 */
package com.dalrovex.internetradio;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalrovex.android.AppAds;
import com.dalrovex.android.AppRater;
import com.dalrovex.android.CancelableProgressDialog;
import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.Countries;
import com.dalrovex.android.DynamicStream;
import com.dalrovex.android.EditorDialog;
import com.dalrovex.android.EquilizerActivity;
import com.dalrovex.android.Genres;
import com.dalrovex.android.LogWrapper;
import com.dalrovex.android.PlayService;
import com.dalrovex.android.ServerConnector;
import com.dalrovex.android.ServerResponse;
import com.dalrovex.android.SetTimerDialog;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.StationValues;
import com.dalrovex.android.SupportDialog;
import com.dalrovex.android.UpgradeAppDialog;
import com.dalrovex.android.Utils;
import com.dalrovex.android.YesNoDialog;
import com.dalrovex.image.BitmapUtils;
import com.dalrovex.image.ImageCache;
import com.dalrovex.image.UrlImageView;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TreeSet;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves as the listener for clicks, seek bars, spinners, checkboxes and the quality
 * radio group, so each callback tells its sources apart by comparing the view with a field or by
 * checking the view id.
 */
public class RadioStationsActivity extends ListActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Rows come from stationList plus up to two extra rows: an ad row at position 0 when needAds
	 * is set, and a progress row while a request runs. getCount, getView, onItemClick and the
	 * scroll code in showAllList and showFivourites must all apply the same offsets to turn a list
	 * row into a stationList index.
	 */
	class Adapter extends BaseAdapter implements ListAdapter {
		/**
		 * Caches the child views of one inflated music_list_item so that recycled rows skip
		 * findViewById; it is stored as the row view's tag.
		 */
		class ViewHolder {
			Button playBtn;
			Button editBtn;
			ImageView stationCountry;
			Button favouriteBtn;
			TextView stationName;
			TextView stationGenre;
			TextView notRoundClockFlag;
			TextView stationDesc;
			UrlImageView stationImg;
			TextView stationNumber;
			Button editNumberButton;
			Button bottomFavourite;
			Button upFavourite;
			Spinner bitrateSpinner;
			TextView bitrateText;
			TextView moreDesc;
			TextView adsAppName;
			TextView adsAppDesc;
			TextView linkhint;
			LinearLayout adsItem;
			LinearLayout listItem;
			LinearLayout musicItemLinearLayout;
			LinearLayout progressItem;
			LinearLayout warningLayout;
			TextView stationSite;
		}

		/**
		 * A single shared instance serves the bitrate spinner of every row, so it finds the
		 * station through the tag that the spinner adapter's getView sets on each selected view,
		 * not through state of its own.
		 */
		class ListBitrateOnItemClickListener implements Spinner.OnItemSelectedListener {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				InternetRadio.track(RadioStationsActivity.this, "o1");
                // The tag is the stationList index (tmpPos) stored by the spinner adapter's
                // getView for this row.
                int stationNum = (Integer) selectedItemView.getTag();
				// Skips the change when the list has been cleared or shortened since the row was
				// drawn, for example after a tab switch or a filter change emptied stationList.
				if (stationList == null || stationList.size() == 0 || stationList.size() <= stationNum) {
					return;
				}

                // The spinner position is an index into the station's bitrates list, so a position
                // past its end is ignored.
                if(stationList.get(stationNum).bitrates.size() <= position){
                    return;
                }

				// Switching the station's active stream to the chosen index is left to
				// StationValues.changeBitrate.
				StationValues.changeBitrate(stationList.get(stationNum), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		}

		private RadioStationsActivity m_Activity;
		private LayoutInflater mInflater;
		/**
		 * Shared by all rows, which is why the station index travels in the view tag and not in
		 * the listener.
		 */
		private ListBitrateOnItemClickListener bitrateItemClickListener = new ListBitrateOnItemClickListener();

		public Adapter(RadioStationsActivity a) {
			m_Activity = a;
			mInflater = LayoutInflater.from(a);
		}

		@Override
		public int getCount() {
			// One progress row is counted while the all-stations tab waits for getStations, or
			// while the favourites tab waits for a refresh; getView puts it after the stations on
			// the all tab and first on the favourites tab. Example: with ads, 40 stations and a
			// page request running, the count is 1 + 40 + 1 = 42.
			boolean haveNextLoadingProgress = menuAllStationsBtn.getTag()!=null && (Boolean) menuAllStationsBtn.getTag() && isGetStationsRequestInProgress;
			haveNextLoadingProgress = haveNextLoadingProgress || ((menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) && isUpdateFavouritesRequestInProgress);

			return (needAds ? 1 : 0) + stationList.size()+(haveNextLoadingProgress?1:0);
		}

		@Override
		public Object getItem(int arg0) {
			// getView and onItemClick read stationList by index directly, so neither getItem nor
			// getItemId carries data.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InternetRadio.track(RadioStationsActivity.this, "g1");

			ViewHolder holder;
			// Only a new row is inflated and given a holder; a recycled row reuses the holder from
			// its tag. Any view may last have been an ad, progress or station row, so each branch
			// below must reset the visibility and content of every part it uses.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.music_list_item, null);
				holder = new ViewHolder();
				holder.listItem = (LinearLayout) convertView.findViewById(R.id.listItem);
				holder.musicItemLinearLayout = (LinearLayout) convertView.findViewById(R.id.musicItemLinearLayout);
				holder.adsItem = (LinearLayout) convertView.findViewById(R.id.adsItem);
				holder.progressItem = (LinearLayout) convertView.findViewById(R.id.progressItem);
				holder.adsAppName = (TextView) convertView.findViewById(R.id.adsAppName);
				holder.adsAppDesc = (TextView) convertView.findViewById(R.id.adsAppDesc);
				holder.linkhint = (TextView) convertView.findViewById(R.id.linkhint);
				holder.stationName = (TextView) convertView.findViewById(R.id.stationName);
				holder.warningLayout = (LinearLayout) convertView.findViewById(R.id.warningLayout);
				holder.stationGenre = (TextView) convertView.findViewById(R.id.stationGenre);
				holder.notRoundClockFlag = (TextView) convertView.findViewById(R.id.notRoundClock);
				holder.stationDesc = (TextView) convertView.findViewById(R.id.stationDesc);
				holder.stationCountry = (ImageView) convertView.findViewById(R.id.stationCountry);
				holder.stationSite = (TextView) convertView.findViewById(R.id.stationSite);
				holder.moreDesc = (TextView) convertView.findViewById(R.id.moreDesc);
				holder.editBtn = (Button) convertView.findViewById(R.id.editButton1);
				holder.editBtn.setOnClickListener(m_Activity);
				holder.favouriteBtn = (Button) convertView.findViewById(R.id.addFavourite);
				holder.favouriteBtn.setOnClickListener(m_Activity);
				holder.bitrateSpinner = (Spinner) convertView.findViewById(R.id.bitrate_spinner);
				holder.bitrateText = (TextView) convertView.findViewById(R.id.bitrate_text);
				holder.stationImg = (UrlImageView) convertView.findViewById(R.id.stationImg);
				holder.stationNumber = (TextView) convertView.findViewById(R.id.stationNumber);
				holder.editNumberButton = (Button) convertView.findViewById(R.id.editNumberButton);
				holder.bottomFavourite = (Button) convertView.findViewById(R.id.bottomFavourite);
				holder.upFavourite = (Button) convertView.findViewById(R.id.upFavourite);
				convertView.setBackgroundResource(R.drawable.stations_list_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == 0 && needAds) {

				// add some delay between showing 2 ads items
				boolean doChangePreviousAdItem = System.currentTimeMillis()-previousAdsTime > 2000;

				// if server provide new ads
				if ( SettingsFromServer.getInstance().appAds!=null
						&& SettingsFromServer.getInstance().appAds.length>0
						&& (
							(previousAdsItemNum==1 && doChangePreviousAdItem)
							||(previousAdsItemNum>=2 && !doChangePreviousAdItem && previousAdsItemNum-2 < SettingsFromServer.getInstance().appAds.length)
							||(previousAdsItemNum>=2 && doChangePreviousAdItem && previousAdsItemNum-1 < SettingsFromServer.getInstance().appAds.length)
						 )
				    )
				{


					// previousAdsItemNum records the last ad shown: 1 means a built-in ad, and n
					// >= 2 means server ad appAds[n-2]. The starting value 0 never meets the
					// condition above, so the first ad is built-in. When the gap has passed the
					// index grows first, and the condition has already checked that the grown
					// index is in range. Example with three server ads: n goes 1 → 2 (ad 0) → 3
					// (ad 1) → 4 (ad 2); on the next change n-1 = 4 is not below 3, so the
					// built-in branch resets n to 1.
					if(doChangePreviousAdItem){
						previousAdsItemNum++;
					}

					AppAds appAds = SettingsFromServer.getInstance().appAds[previousAdsItemNum-2];
					// The main link goes on adsItem and an optional second link on adsAppName;
					// onItemClick opens the first and tries the second when no activity can handle
					// the first.
					holder.adsItem.setTag(appAds.getLink());
					if(appAds.getSecondlink()!=null) {
						holder.adsAppName.setTag(appAds.getSecondlink());
					}else{
						holder.adsAppName.setTag(null);
					}
					if(appAds.getLinkhint()!=null) {
						holder.linkhint.setText(appAds.getLinkhint());
					}else{
						holder.linkhint.setText(R.string.ads_linkhint);
					}
					// Each optional style field arrives as a string and is parsed here; when it is
					// absent a fixed default is used (13 sp for hint and description, 17 sp for
					// the title, a 10 px top margin), so a recycled row never keeps the styling of
					// another ad.
					if(appAds.getLinksize()!=null){
						holder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(appAds.getLinksize()));
					}else{
						holder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					}
					if(appAds.getLinkmarginTop()!=null){
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// The top margin value is applied as raw pixels, with no dp conversion.
						lp.setMargins( 0, Integer.valueOf(appAds.getLinkmarginTop()), 0, 0);
						holder.linkhint.setLayoutParams(lp);
					}else{
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins( 0, 10, 0, 0);
						holder.linkhint.setLayoutParams(lp);
					}
					holder.adsAppName.setText(appAds.getTitle());
					if(appAds.getTitlesize()!=null){
						holder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(appAds.getTitlesize()));
					}else{
						holder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					}
					holder.adsAppDesc.setText(appAds.getDesc());
					if(appAds.getDescsize()!=null) {
						holder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(appAds.getDescsize()));
					}else{
						holder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					}
					// Without an image URL the image view is hidden and cleared, so the recycled
					// row cannot keep a station picture from its last use.
					if(appAds.getImgurl()!=null){
						holder.stationImg.setDefImage(R.drawable.def_radio_img);
						holder.stationImg.setImage(appAds.getImgurl());
						holder.stationImg.setVisibility(View.VISIBLE);
					} else {
						holder.stationImg.setImage(null);
						holder.stationImg.setVisibility(View.GONE);
					}

				}else{
					holder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					// Picks one of the two built-in ads by the parity of the current time in
					// milliseconds. Each branch sets the same two tags as the server path so that
					// onItemClick handles both alike.
					boolean show2ndAd = System.currentTimeMillis()%2==0;
					if(show2ndAd){
						holder.adsItem.setTag("market://details?id=com.dalrovex.internetradio.p");
						holder.adsAppName.setTag("https://play.google.com/store/apps/details?id=com.dalrovex.internetradio.p");
						holder.adsAppName.setText(getResources().getString(R.string.ads_app_name1));
						holder.adsAppDesc.setText(getResources().getString(R.string.ads_app_desc1));
						holder.stationImg.setDefImage(R.drawable.ic_launcher_new);
						holder.stationImg.setImage(null);
					} else {
						holder.adsItem.setTag("market://details?id=com.dalrovex.alarmclock");
						holder.adsAppName.setTag("https://play.google.com/store/apps/details?id=com.dalrovex.alarmclock");
						holder.adsAppName.setText(getResources().getString(R.string.ads_app_name2));
						holder.adsAppDesc.setText(getResources().getString(R.string.ads_app_desc2));
						holder.stationImg.setDefImage(R.drawable.ic_launcher_alarmclock);
						holder.stationImg.setImage(null);
					}
					// All styling is reset to the defaults because the same row may last have
					// shown a server ad with its own sizes and margin.
					holder.linkhint.setText(R.string.ads_linkhint);
					holder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					holder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					holder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins( 0, 10, 0, 0);
					holder.linkhint.setLayoutParams(lp);
					// Marks that a built-in ad was shown, so the next change after the gap may
					// move on to server ad 0.
					previousAdsItemNum=1;
					holder.stationImg.setVisibility(View.VISIBLE);
				}

				// The timestamp only moves when the gap has elapsed, so frequent redraws within
				// 2000 ms keep the current ad.
				if(doChangePreviousAdItem){
					previousAdsTime = System.currentTimeMillis();
				}

				// An ad row shows only adsItem and returns before any station binding below.
				holder.adsItem.setVisibility(View.VISIBLE);
				holder.listItem.setVisibility(View.GONE);
				holder.progressItem.setVisibility(View.GONE);
				holder.musicItemLinearLayout.setBackgroundColor(Color.BLACK);
				return convertView;
			} else {
				holder.adsItem.setVisibility(View.GONE);
				holder.listItem.setVisibility(View.VISIBLE);
				holder.musicItemLinearLayout.setBackgroundColor(Color.BLACK);
			}

			// The progress layout is hidden by default and only shown again by the progress branch
			// just below.
			holder.progressItem.setVisibility(View.GONE);

			// From here on, position counts only station and progress rows, with the ad row
			// removed.
			if(needAds){
				position--;
			}

			// The trailing progress row of the all-stations tab sits just past the last station
			// and is only drawn while the list size is a multiple of countPerRequest, that is,
			// while another page may exist. Example: with countPerRequest 40 and 80 stations it is
			// row 80; with 75 stations there is none.
			boolean isGetStationsProgress = ((menuAllStationsBtn.getTag()!=null && (Boolean) menuAllStationsBtn.getTag()
					&& position == stationList.size() && stationList.size() % countPerRequest == 0));

			// On the favourites tab the progress row comes first, while the refresh started by
			// showFivourites is still running.
			boolean isUpdateFavouritesProgress = ((menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag())
					&& position == 0 && isUpdateFavouritesRequestInProgress);

			if(isGetStationsProgress || isUpdateFavouritesProgress){
				holder.listItem.setVisibility(View.GONE);
				holder.musicItemLinearLayout.setBackgroundColor(Color.BLACK);
				holder.progressItem.setVisibility(View.VISIBLE);
				((ProgressBar) holder.progressItem.findViewById(R.id.getStationsProgressBar)).getIndeterminateDrawable()
				.setColorFilter(0xFFC9FBFF, PorterDuff.Mode.MULTIPLY);
				holder.stationImg.setVisibility(View.GONE);
				return convertView;
			}

			// need item position without header and footer
			int itemPos = (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) && isUpdateFavouritesRequestInProgress ? position-1 : position;

			// Drawing the last station of a full page asks for the next page; the in-progress flag
			// stops repeated draws of that row from sending the same request again. Example: with
			// 40 stations loaded, drawing index 39 requests the page that starts at offset 40.
			if (menuAllStationsBtn.getTag()!=null && (Boolean) menuAllStationsBtn.getTag() && !isGetStationsRequestInProgress && itemPos == stationList.size() - 1 && stationList.size() % countPerRequest == 0) {
				getMoreStations();
			}

			holder.stationName.setText(stationList.get(itemPos).name);
			// An empty genre or a lone dash counts as no genre and hides the label.
			if(stationList.get(itemPos).genre != null && !"".equals(stationList.get(itemPos).genre) && !"-".equals(stationList.get(itemPos).genre)) {
				holder.stationGenre.setText(stationList.get(itemPos).genre);
				holder.stationGenre.setVisibility(View.VISIBLE);
			}else{
				holder.stationGenre.setVisibility(View.GONE);
				holder.stationGenre.setText(stationList.get(itemPos).genre);
			}
			if(stationList.get(itemPos).notRoundClock){
				holder.notRoundClockFlag.setVisibility(View.VISIBLE);
			}else{
				holder.notRoundClockFlag.setVisibility(View.GONE);
			}
			boolean isSomeWarning = false;
			boolean isSomeAlert = false;
			// A station keeps one fail-check count per stream URL. The row shows a warning if any
			// stream reaches the server's warning threshold, and the unavailable icon and text if
			// any stream reaches the unavailable threshold. Example: with thresholds 3 and 6,
			// counts [0, 4] give the warning and [7, 0] the unavailable alert.
			if(stationList.get(itemPos).u_count_last_fail_checks != null) {
				for (int u_lf : stationList.get(itemPos).u_count_last_fail_checks) {
					if (u_lf >= SettingsFromServer.getInstance().countLastFailsChecksForWarning) {
						isSomeWarning = true;
					}
					if (u_lf >= SettingsFromServer.getInstance().countLastFailsChecksForUnavailable) {
						isSomeAlert = true;
					}
				}
			}
			// Stations flagged notRoundClock never show the warning strip, whatever their fail
			// counts.
			if(isSomeWarning && !stationList.get(itemPos).notRoundClock){
				holder.warningLayout.setVisibility(View.VISIBLE);
				if(isSomeAlert){
					((ImageView) holder.warningLayout.findViewById(R.id.warningLayoutIcon)).setImageResource(R.drawable.ic_unavailable);
					((TextView) holder.warningLayout.findViewById(R.id.warningLayoutText)).setText(R.string.live_event_cant_replay);
				} else {
					((ImageView) holder.warningLayout.findViewById(R.id.warningLayoutIcon)).setImageResource(R.drawable.ic_warning);
					((TextView) holder.warningLayout.findViewById(R.id.warningLayoutText)).setText(R.string.wfd_weak_network_toast_message);
				}
			}else{
				holder.warningLayout.setVisibility(View.GONE);
			}
			// A description made only of whitespace and dashes counts as empty and hides both the
			// text and the more link.
			if(stationList.get(itemPos).desc==null || "".equals(stationList.get(itemPos).desc.replaceAll("[\\s-]", ""))) {
				holder.stationDesc.setVisibility(View.GONE);
				holder.moreDesc.setVisibility(View.GONE);
				holder.stationDesc.setText(stationList.get(itemPos).desc);
			} else {
				// Long descriptions are cut to 120 characters, or 300 on big screens, with an
				// ellipsis added, and the more link then shows the full text. Example: a
				// 150-character description on a small screen shows its first 120 characters
				// followed by "...".
				int maxDescLen = 120;
				if(Utils.isBigScreen(m_Activity)){maxDescLen = 300;}
				if(stationList.get(itemPos).desc.length() > maxDescLen){
					holder.moreDesc.setVisibility(View.VISIBLE);
				}else{
					holder.moreDesc.setVisibility(View.GONE);
				}
				String dTmp = stationList.get(itemPos).desc;
				if(stationList.get(itemPos).desc.length() > maxDescLen){
					dTmp = stationList.get(itemPos).desc.substring(0, maxDescLen) + "...";
				}
				holder.stationDesc.setText(dTmp);
				holder.stationDesc.setVisibility(View.VISIBLE);
			}
			holder.stationImg.setVisibility(View.VISIBLE);
			// idOfRefreshedImage is set in onActivityResult after an edited station's image was
			// dropped from the cache. The first row drawn for that id clears its old bitmap, and
			// the marker goes back to 0 so later draws use the cache again.
			if(idOfRefreshedImage==stationList.get(itemPos).id){
				holder.stationImg.clearOldImage();
				idOfRefreshedImage = 0;
			}
			holder.stationImg.setDefImage(R.drawable.def_radio_img);
			// Station images are requested by a relative path built from the station id, with
			// def_radio_img set as the default image.
			holder.stationImg.setImage("/images/i" + (stationList.get(itemPos).id) + ".png");
			// The star reflects whether the station id is a key in favourites, so it stays right
			// even when the row holds a different object for the same station.
			if (favourites.containsKey(stationList.get(itemPos).id)) {
				holder.favouriteBtn.setBackgroundResource(R.drawable.ic_menu_star);
			} else {
				holder.favouriteBtn.setBackgroundResource(R.drawable.ic_menu_star_d);
			}
			// Only stations added by the user (isMy) get the edit button.
			if (stationList.get(itemPos).isMy) {
				holder.editBtn.setVisibility(View.VISIBLE);
			} else {
				holder.editBtn.setVisibility(View.GONE);
			}
			// Both buttons carry the row's stationList index in a Bundle under "pos", which
			// onClick reads to find the station.
			Bundle datac = new Bundle();
			datac.putInt("pos", itemPos);
			holder.editBtn.setTag(datac);
			holder.favouriteBtn.setTag(datac);

			// The playing station is matched by id, so it stays highlighted even after the list
			// was rebuilt with new objects.
			if (currentPlyingRadio != null && stationList.get(itemPos).id == currentPlyingRadio.id) {
				holder.musicItemLinearLayout.setBackgroundColor(0x6647797D);
			} else {
				holder.musicItemLinearLayout.setBackgroundColor(Color.BLACK);
			}
			final TextView stationDesc = holder.stationDesc;
			final int tmpPos = itemPos; // need temp variable for callback to work correctly
			// The listener is set again on every bind, so it expands the description of the
			// station now in this row and not of the one the recycled view showed before.
			holder.moreDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stationDesc.setText(stationList.get(tmpPos).desc);
					v.setVisibility(View.GONE);
				}
			});

			// A visible closeReorgBtn is what marks reorder mode. Rows then show their
			// favouriteOrder and the move and number buttons, each tagged with the plain Integer
			// index, in place of the star and the flag.
			if(closeReorgBtn.getVisibility()==View.VISIBLE){
				holder.stationNumber.setVisibility(View.VISIBLE);
				holder.editNumberButton.setVisibility(View.VISIBLE);
				holder.editNumberButton.setTag(itemPos);
				holder.editNumberButton.setOnClickListener(m_Activity);
				holder.bottomFavourite.setVisibility(View.VISIBLE);
				holder.bottomFavourite.setTag(itemPos);
				holder.bottomFavourite.setOnClickListener(m_Activity);
				holder.upFavourite.setVisibility(View.VISIBLE);
				holder.upFavourite.setTag(itemPos);
				holder.upFavourite.setOnClickListener(m_Activity);
				holder.favouriteBtn.setVisibility(View.GONE);
				holder.stationCountry.setVisibility(View.GONE);
				holder.stationNumber.setText("" + stationList.get(itemPos).favouriteOrder);
			} else {
				holder.stationNumber.setVisibility(View.GONE);
				holder.editNumberButton.setVisibility(View.GONE);
				holder.bottomFavourite.setVisibility(View.GONE);
				holder.upFavourite.setVisibility(View.GONE);
				holder.favouriteBtn.setVisibility(View.VISIBLE);
				// Country 174, also the default countryNumber, shows no flag; any other id indexes
				// Countries.countries, whose column 2 holds the flag drawable.
				if(stationList.get(itemPos).country_id != 174) {
					holder.stationCountry.setImageResource(Countries.countries[stationList.get(itemPos).country_id][2]);
					holder.stationCountry.setVisibility(View.VISIBLE);
				}else{
					holder.stationCountry.setVisibility(View.GONE);
				}
			}

			// With several streams a spinner lists them by 1-based number and bitrate. A server
			// station with an unknown bitrate (0) is listed as 64kbps, and a user station only by
			// its number. Example: bitrates [128, 0] give "1. 128kbps" and "2. 64kbps", or "2. "
			// for a user station.
			if(stationList.get(itemPos).bitrates.size() > 1) {
				holder.bitrateSpinner.setVisibility(View.VISIBLE);
				holder.bitrateText.setVisibility(View.GONE);
				List<String> spinner_array = new ArrayList<>();
				int n = 1;
				for(int bTmp : stationList.get(itemPos).bitrates){
					String bitrate = n + ". ";
					if(!stationList.get(itemPos).isMy) {
						bitrate += ((bTmp != 0) ? bTmp : 64) + "kbps";
					}else if(bTmp != 0){
						bitrate += bTmp + "kbps";
					}
					spinner_array.add(bitrate);
					n++;
				}
				// A new ArrayAdapter is built on every bind; it reuses the countries spinner item
				// layout with the flag and delete views hidden.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
						R.layout.countries_spinner_item, R.id.country_name, spinner_array.toArray(new String[]{}))
				{
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						LinearLayout v = (LinearLayout) super.getDropDownView(position, convertView, parent);
						v.findViewById(R.id.flag).setVisibility(View.GONE);
						TextView tv = (TextView)v.findViewById(R.id.country_name);
						tv.setTextColor(0xFFC9FBFF);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						parent.setBackgroundColor(Color.BLACK);
						return v;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						LinearLayout v = (LinearLayout) super.getView(position, convertView, parent);
						v.findViewById(R.id.flag).setVisibility(View.GONE);
						TextView tv = (TextView)v.findViewById(R.id.country_name);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins( 0, 0, 0, 0);
						tv.setLayoutParams(lp);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						v.setBackgroundColor(Color.TRANSPARENT);
						tv.setTextColor(0xFFC9FBFF);
						v.findViewById(R.id.item_layout).setPadding(5, 0, 0, 0);
						v.findViewById(R.id.high_del).setVisibility(View.GONE);
						v.findViewById(R.id.low_del).setVisibility(View.GONE);
						// the tag holds the station position in the list, read by the bitrate listener
						v.setTag(tmpPos);
						return v;
					}
				};
				holder.bitrateSpinner.setAdapter(adapter);
				// Selects the active stream by finding the station's current bitrate value in its
				// bitrates list; when two streams share a bitrate, indexOf picks the first.
				holder.bitrateSpinner.setSelection(stationList.get(itemPos).bitrates.indexOf(stationList.get(itemPos).bitrate));
				holder.bitrateSpinner.setOnItemSelectedListener(bitrateItemClickListener);
			} else {
				// With one stream or none, the spinner loses its listener and adapter so that a
				// recycled row cannot report a choice for another station, and plain text shows
				// the single bitrate, or nothing when it is 0 or absent.
				holder.bitrateSpinner.setVisibility(View.GONE);
				holder.bitrateSpinner.setOnItemSelectedListener(null);
				holder.bitrateSpinner.setAdapter(null);
				holder.bitrateText.setVisibility(View.VISIBLE);
				String bitrate = "";
				if(stationList.get(itemPos).bitrates.size() > 0 && stationList.get(itemPos).bitrates.get(0)!=0){
					bitrate = stationList.get(itemPos).bitrates.get(0) + "kbps";
				}
				holder.bitrateText.setText(bitrate);
			}
			return convertView;
		}
	}

	/**
	 * Page size assumed for getStations: a list whose size is a multiple of this is treated as
	 * ending on a full page, so more may follow.
	 */
	public static int countPerRequest = 40;
	/**
	 * Base addresses of the service; builds that are not release builds can replace both at
	 * runtime through the server URL field.
	 */
	public static String serviceUrl = "http://203.0.113.1";
	public static String serviceUrl1 = "http://203.0.113.2";
	public static final String APP_PREFERENCES_ERR_TRACK = "APP_PREFERENCES_ERR_TRACK";
	/**
	 * Name of the SharedPreferences file that holds settings, favourites and counters; onPause
	 * clears it and writes back the keys it handles.
	 */
	public static String APP_PREFERENCES = "APP_PREFERENCES_SHARE_1_7";

	public static String APP_PREFERENCES_PERSISTENT_STATISTIC = "APP_PREFERENCES_PERSISTENT_STATISTIC";

	private static final int REQUEST_CODE_EMAIL = 123;

	private static final int EQUALIZER = 453;
	static final int ADD_RADIO_STATION = 1;
	/**
	 * Static flag for the ad row at list position 0; every index calculation in the adapter, the
	 * click handler and the scroll code shifts by one when it is true.
	 */
	private static boolean needAds;
	private Adapter adapter;

	// ================ UI COMPONENTS SECTION ======================
	Spinner countriesSpinner;
	Spinner genreSpinner;
	LinearLayout topSpinners;
	LinearLayout topButtons;
	LinearLayout finderLine;
	private Button findBtn;
	private Button timerBtn;
	private Button supportBtn;
	private Button closeFindBtn;
	private Button syncBtn;
	private Button showEqualizerButton;
	private LinearLayout playBlock;
	private Button addBtn;
	private LinearLayout menuAllStationsBtn;
	private Button reorganizeFavouritesBtn;
	private Button closeReorgBtn;
	private LinearLayout menuFavouriteBtn;
	private LinearLayout menuSettingsBtn;
	private LinearLayout exitBtn;
	private Button playButton;
	private Button recButton;
	private Chronometer recTimeChronometer;
	private EditText findTextView;
	private SeekBar volumeSeekBar;
	private TextView playName;
	private Button collapseTopButtonsBtn;
	private TextView emailBtn;

	// ==================== STATE VARIABLES =================
	private ArrayList<StationValues> stationList = new ArrayList<StationValues>();
	/**
	 * All stations fetched for the current country, genre and search, keyed by id in arrival
	 * order. Later pages add to it and a repeated id replaces the earlier entry in place. It is
	 * cleared when a filter changes, and showAllList copies its values into stationList.
	 */
	private LinkedHashMap<Long, StationValues> defstationList = new LinkedHashMap<Long, StationValues>();
	String userEmail;

	/**
	 * True from getMoreStations until getStationsCallback runs; it adds the trailing progress row
	 * and stops repeated page requests from getView.
	 */
	private boolean isGetStationsRequestInProgress;
	/**
	 * Merges one page of server results into defstationList and rebuilds stationList from it, but
	 * only if the all-stations tab is still active. The first list is also stored under
	 * "currentStationList", because that key is only written when absent and onPause carries it
	 * over. An error shows a CloseDialog, and a reply with no stations only redraws so the
	 * progress row goes away.
	 */
	private com.dalrovex.android.Callback<ServerResponse> getStationsCallback = new com.dalrovex.android.Callback<ServerResponse>() {
		@Override
		public void callback(ServerResponse result) {
			InternetRadio.track(RadioStationsActivity.this, "getStationsCallback");
			SettingsFromServer.updateSettings(result.settingsFromServer, getApplicationContext());

			isGetStationsRequestInProgress = false;
			if(result.ex == null ){
				if(result.stations!=null) {
					for (StationValues sv : result.stations) {
						defstationList.put(sv.id, sv);
					}
					// The streams of each station are ordered by the chosen quality before they
					// are shown.
					StationValues.sortBitrates(defstationList.values(), currentQuolity);
					if(menuAllStationsBtn.getTag()!=null && (Boolean)menuAllStationsBtn.getTag()) {
						stationList.clear();
						stationList.addAll(defstationList.values());
						adapter.notifyDataSetChanged();
						if (!getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).contains("currentStationList")) {
							SharedPreferences.Editor ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
							String jsonStations = new Gson().toJson(stationList.toArray(new StationValues[]{}));
							ed.putString("currentStationList", jsonStations);
							ed.commit();
						}
					}
					// Returns because the tab branch above has already redrawn when needed.
					return;
				}
			}else{
                new CloseDialog(RadioStationsActivity.this, null).show();
			}
			if(menuAllStationsBtn.getTag()!=null && (Boolean)menuAllStationsBtn.getTag()) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Genre spinner position, where 0 is the all-genres entry; the server request sends this value
	 * plus 1.
	 */
	private int currentGenre;
	/**
	 * Country number chosen in the country spinner, mapped from its position through
	 * c_num_by_spin_num; it defaults to 174 and is saved in onPause.
	 */
	private int countryNumber;
	/**
	 * True while the refresh started by showFivourites runs; it adds a leading progress row on the
	 * favourites tab and shifts every station row down by one.
	 */
	private boolean isUpdateFavouritesRequestInProgress;
	/**
	 * The refresh time is stored first, even when the reply is missing, so showFivourites waits
	 * another updateFavouritesEvery interval before asking again. Only a reply without error that
	 * has stations, while favourites exist, is merged through ServerConnector.updateFavourites;
	 * every other case just redraws the favourites tab to remove the progress row.
	 */
	private com.dalrovex.android.Callback<ServerResponse> updateFavouritesCallback = new com.dalrovex.android.Callback<ServerResponse>() {
		@Override
		public void callback(ServerResponse response) {
			InternetRadio.track(RadioStationsActivity.this, "updateFavouritesCallback");
			isUpdateFavouritesRequestInProgress=false;
			SharedPreferences.Editor e = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
			e.putLong("lastRefreshFavouritesList", System.currentTimeMillis());
			e.apply();
			if(response == null) {
				if (menuFavouriteBtn.getTag()!=null && (Boolean)menuFavouriteBtn.getTag()) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				SettingsFromServer.updateSettings(response.settingsFromServer, getApplicationContext());
			}
			if(response.ex == null && favourites.size()>0 && response.stations.length>0){
				ServerConnector.getInstance().updateFavourites(favourites, response.stations);
				StationValues.sortBitrates(favourites.values(), currentQuolity);

				if (menuFavouriteBtn.getTag()!=null && (Boolean)menuFavouriteBtn.getTag()) {
					// showFivourites re-sorts stationList from the updated map, and
					// favouritesChanged then sends the list to the player service.
					showFivourites();
				}
				favouritesChanged();
			}else{
				if (menuFavouriteBtn.getTag()!=null && (Boolean)menuFavouriteBtn.getTag()) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Ends a manual sync started from syncBtn: after the upload, the stations returned here are
	 * merged into favourites and the star icon shows whether any remain. It hides the progress
	 * dialog before anything else because the sync showed it.
	 */
	private com.dalrovex.android.Callback<ServerResponse> syncFavouritesCallback = new com.dalrovex.android.Callback<ServerResponse>() {
		@Override
		public void callback(ServerResponse response) {
			InternetRadio.track(RadioStationsActivity.this, "syncFavouritesCallback");
			CancelableProgressDialog.hideProgress();
			SettingsFromServer.updateSettings(response.settingsFromServer, getApplicationContext());

			if(response.ex == null) {
				SharedPreferences.Editor e = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
				e.putLong("lastRefreshFavouritesList", System.currentTimeMillis());
				e.apply();
				ServerConnector.getInstance().updateFavourites(favourites, response.stations);
				if(favourites.size() > 0) {
					StationValues.sortBitrates(favourites.values(), currentQuolity);
					menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star);
					showFivourites();
					favouritesChanged();
				}else{
					menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star_d);
				}
			}else{
                new CloseDialog(RadioStationsActivity.this, null).show();
			}
		}
	};

	// ================= Variables associated with option menu ===============
	private int currentQuolity;
	/**
	 * Which list the player service plays from: 1 for favourites, 0 for all stations. It is set in
	 * play and read back in parseGetData, and favouritesChanged only sends updates while it is 1.
	 */
	private int currentStationList;

    private SeekBar bufferingSeekBar;
	private CheckBox bufferAutoCheckbox;
	private TextView bufferText;

	private CheckBox resumePlayAfterLostFocus;
	private CheckBox pauseOnHeadsetDisconnected;
	private CheckBox showAudioBarCheckbox;
	private CheckBox shortNotifButton1Checkbox;
	private CheckBox shortNotifButton2Checkbox;
	private CheckBox shortNotifButton3Checkbox;
	private CheckBox shortNotifButton4Checkbox;
	private CheckBox equalizerEnabledCheckbox;
	/**
	 * Holds the manual buffer slider; it is only visible while automatic buffering is off.
	 */
	private LinearLayout bufferLayout;
	// =========================================================
	private HashMap<Integer, Integer> c_num_by_spin_num = new HashMap<Integer, Integer>();

	/**
	 * The user's favourite stations keyed by id. This map is what onPause saves as JSON, and while
	 * the favourites tab shows, stationList holds the same objects, so changes to a row's fields
	 * reach the map.
	 */
	private HashMap<Long, StationValues> favourites = new HashMap<Long, StationValues>();
	/**
	 * Id of a station whose cached image was dropped after an edit; 0 means none is pending.
	 */
	long idOfRefreshedImage;

	/**
	 * Set in onResume by comparing the installed version with the server's; when false the upgrade
	 * dialog may show, and the value is also passed to the player in play.
	 */
	private boolean isAppLastVersion = true;
	/**
	 * Station last sent to or reported by the player; rows and scrolling find it by id.
	 */
	private StationValues currentPlyingRadio;

	//======================== ADDS ===================
	Calendar adLastTime;
	Timer timerAd;

	/**
	 * Ad rotation state, kept across launches through preferences; getView explains its values.
	 */
	int previousAdsItemNum = 0;
	long previousAdsTime=0;
	private Dialog appRateDialog;

	/**
	 * Start time of the support button's current display period, 0 if it has never been shown;
	 * showFivourites uses it for the show and pause windows.
	 */
	long lastSupportBtnShowStart = 0;
	EditText serverUrlEditText;
	LinearLayout settingsLayout;

	/**
	 * Returns the installed versionName, or "-1" when the package info can't be read, in which
	 * case the error is logged and sent to ACRA without a crash. onResume parses the result as a
	 * double, so a version name that is not a plain number ends up in its catch.
	 */
	public static String getAppVersionName(Context ctx) {
		String appVersion;
		try {
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
			ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));
			appVersion = "-1";
		}
		return appVersion;
	}

	/**
	 * Acts only while the search field is open: it hides the field, empties the text and both
	 * lists, and requests the first page again. Because getMoreStations reads the text only while
	 * the field is visible, that request carries no search term.
	 */
	private void closeFind() {
		InternetRadio.track(this, "closeFind");
		if (closeFindBtn.getVisibility() == View.VISIBLE) {
			closeFindBtn.setVisibility(View.GONE);
			findTextView.setVisibility(View.GONE);
			findTextView.setText("");
			defstationList.clear();
			stationList.clear();
			getMoreStations();
		}
	}
	// ================ PLAYER & LISTENERS SERVICE VARIABLES =====================
	int timerMin;
	// =========================================================

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Connection to PlayService, made in onStart and dropped in onStop; the media controller only
	 * exists after onConnected.
	 */
	private MediaBrowserCompat mMediaBrowserCompat;
	/**
	 * Mirrors the player state on the play button. Its tag is true while buffering or playing,
	 * which playRadio reads to choose between pause and play, and a STOPPED state closes the
	 * activity. After every state change it asks the service for current data and the timer.
	 */
	private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			InternetRadio.track(RadioStationsActivity.this, "onPlaybackStateChanged");
			super.onPlaybackStateChanged(state);
			// Starts from the play icon and a false tag, so PAUSED and any state not listed below
			// leave the button ready to start playback.
			playButton.setBackgroundResource(R.drawable.ic_media_play_green);
			playButton.setTag(false);
			if (state != null) {
				switch (state.getState()) {
					case PlaybackStateCompat.STATE_BUFFERING:
						InternetRadio.track(RadioStationsActivity.this, "STATE_BUFFERING");
						mCurrentState = PlaybackStateCompat.STATE_BUFFERING;
						playButton.setBackgroundResource(R.drawable.ic_media_progress);
						playButton.setTag(true);
						break;
					case PlaybackStateCompat.STATE_PLAYING:
						InternetRadio.track(RadioStationsActivity.this, "STATE_PLAYING");
						mCurrentState = PlaybackStateCompat.STATE_PLAYING;
						playButton.setBackgroundResource(R.drawable.ic_media_pause_green);
						playButton.setTag(true);
						break;
					case PlaybackStateCompat.STATE_PAUSED:
						InternetRadio.track(RadioStationsActivity.this, "STATE_PAUSED");
						mCurrentState = PlaybackStateCompat.STATE_PAUSED;
						break;
					case PlaybackStateCompat.STATE_STOPPED:
						InternetRadio.track(RadioStationsActivity.this, "STATE_STOPPED");
						finish();
						break;
				}
			}
			// The ResultReceiver is given a Handler made on this thread, so parseGetData runs on
			// the main thread and may change views.
			mMediaControllerCompat.sendCommand("getData", null,
					new ResultReceiver(new Handler()) { //callback receiver
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							parseGetData(resultData);
						}
					});

			mMediaControllerCompat.sendCommand("getTimer", null,
					new ResultReceiver(new Handler()) { //callback receiver
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							// A positive number of minutes lights the timer icon; 0 or less shows
							// the inactive one.
							timerMin = resultData.getInt("timer");

							if (timerMin > 0) {
								timerBtn.setBackgroundResource(R.drawable.ic_timer);
							} else {
								timerBtn.setBackgroundResource(R.drawable.ic_timer_d);
							}
						}
					});
		}

		@Override
		public void onSessionEvent(String event, Bundle extras) {
			super.onSessionEvent(event, extras);
			// Events pushed by the service: songChanged updates the title through parseGetData,
			// recordStarted starts the chronometer at the given base, and recordError stops it if
			// it is shown.
			if ("songChanged".equalsIgnoreCase(event)) {
				parseGetData(extras);
			}
			if ("recordStarted".equalsIgnoreCase(event)) {
				long recTimeStart = extras.getLong("recTimeStart");
				startRecordChronometer(recTimeStart);
			}
			if("recordError".equalsIgnoreCase(event)){
				if(recTimeChronometer.getVisibility()==View.VISIBLE) {
					recTimeChronometer.stop();
				}
			}
		}

	};
	/**
	 * Null until onConnected; most senders skip their command while it is null.
	 */
	MediaControllerCompat mMediaControllerCompat;
	/**
	 * Last state seen by the controller callback; parseGetData uses BUFFERING to put a buffering
	 * prefix before the title.
	 */
	private int mCurrentState;
	private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
		@Override
		public void onConnected() {
			InternetRadio.track(RadioStationsActivity.this, "onConnected");
			super.onConnected();
			// Transport controls may now be used interact media playback
			mMediaControllerCompat = new MediaControllerCompat(RadioStationsActivity.this, mMediaBrowserCompat.getSessionToken());
			mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
			MediaControllerCompat.setMediaController(RadioStationsActivity.this, mMediaControllerCompat);
			// The callback is run once by hand with the current state so that the screen matches
			// the player at once, without waiting for the next change; then the progress dialog
			// shown in onResume is hidden.
			mMediaControllerCompatCallback.onPlaybackStateChanged(mMediaControllerCompat.getPlaybackState());
			CancelableProgressDialog.hideProgress();
		}

		@Override
		public void onConnectionFailed() {
			InternetRadio.track(RadioStationsActivity.this, "onConnectionFailed");
			super.onConnectionFailed();
		}

		@Override
		public void onConnectionSuspended() {
			InternetRadio.track(RadioStationsActivity.this, "onConnectionSuspended");
			super.onConnectionSuspended();
		}
	};
	/**
	 * True when the screen height is under 500 dp; only then can the top buttons collapse beside
	 * the main buttons.
	 */
	boolean isSmallLandscapeScreen;

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Check which checkbox was clicked
		InternetRadio.track(this, "onCheckedChanged");
		// Turning automatic buffering on hides the manual slider and resets it to 2 seconds; that
		// setProgress runs onProgressChanged, which sends the new value to the service.
		if (button == bufferAutoCheckbox) {
			if (!checked) {
				bufferLayout.setVisibility(View.VISIBLE);
			} else {
				bufferLayout.setVisibility(View.GONE);
				bufferingSeekBar.setProgress(2);
			}
		} else if (button == resumePlayAfterLostFocus) {
			// Sent only when connected; play also puts this option into its bundle, so the service
			// gets the current value when playback starts.
			if(mMediaControllerCompat!=null) {
				Bundle b = new Bundle();
				b.putBoolean("resumePlayAfterLostFocus", checked);
				mMediaControllerCompat.sendCommand("setresumePlayAfterLostFocus", b, new ResultReceiver(new Handler()));
			}
		} else if (button == showAudioBarCheckbox) {
			if (!checked) {
				volumeSeekBar.setVisibility(View.GONE);
			} else {
				volumeSeekBar.setVisibility(View.VISIBLE);
			}
		} else if (button == pauseOnHeadsetDisconnected) {
			// Sent only when connected; onPause stores the choice for the next launch.
			if(mMediaControllerCompat!=null) {
				Bundle b = new Bundle();
				b.putBoolean("pauseOnHeadsetDisconnected", checked);
				mMediaControllerCompat.sendCommand("setpauseOnHeadsetDisconnected", b, new ResultReceiver(new Handler()));
			}
		} else if(button == shortNotifButton1Checkbox || button == shortNotifButton2Checkbox ||
				button == shortNotifButton3Checkbox || button == shortNotifButton4Checkbox ){
			// At least one notification button has to stay off: checking the last one while the
			// other three are on unchecks it again. The nested onCheckedChanged from that
			// setChecked(false) then sends the corrected set. Example: with buttons 1 to 3
			// checked, ticking button 4 reverts to 1 to 3.
			if(shortNotifButton1Checkbox.isChecked() &&
					shortNotifButton2Checkbox.isChecked() &&
					shortNotifButton3Checkbox.isChecked() &&
					shortNotifButton4Checkbox.isChecked()){

				if(checked){
					button.setChecked(false);
					return;
				}

			}
			if(mMediaControllerCompat!=null) {
				Bundle b = new Bundle();
				b.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
				b.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
				b.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
				b.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());
				mMediaControllerCompat.sendCommand("shortNotifButton", b, new ResultReceiver(new Handler()));
			}
		} else if(button == equalizerEnabledCheckbox ) {
			// Stored at once because onPause copies useEqualizer from the file, not from the
			// checkbox.
			SharedPreferences.Editor ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
			ed.putBoolean("useEqualizer", equalizerEnabledCheckbox.isChecked());
			ed.apply();
			if(equalizerEnabledCheckbox.isChecked()) {
				showEqualizerButton.setVisibility(View.VISIBLE);
				if(mMediaControllerCompat!=null) {
					mMediaControllerCompat.sendCommand("equalizerEnabled", null,
							new ResultReceiver(new Handler()));
				}
			}else{
				showEqualizerButton.setVisibility(View.GONE);
				if(mMediaControllerCompat!=null) {
					mMediaControllerCompat.sendCommand("equalizerDisabled", null,
							new ResultReceiver(new Handler()));
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		InternetRadio.track(this, "onCheckedChanged1");

		if (currentQuolity != checkedId) {
			currentQuolity = checkedId;
			// High or low quality re-sorts the streams in all three collections; choosing custom
			// keeps the present order but still redraws and sends the favourites to the service.
			if(currentQuolity == R.id.radioButtonHigh || currentQuolity == R.id.radioButtonLow){
				StationValues.sortBitrates(stationList, checkedId);
				StationValues.sortBitrates(defstationList.values(), currentQuolity);
				StationValues.sortBitrates(favourites.values(), currentQuolity);
			}
			adapter.notifyDataSetChanged();
			favouritesChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InternetRadio.track(this, "onCreate");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        // Screen height in dp. 1080 px at density 3.0 gives 360, which counts as a small landscape
        // screen (< 500).
        int heightDp = Math.round(height / displaymetrics.density);
        // The comparison uses the full display height in dp, so a phone held in landscape mode
        // usually falls below 500.
        isSmallLandscapeScreen = heightDp < 500;

        // requestWindowFeature has to run before setContentView, as the Android framework
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.radio_stations_activity);

		SharedPreferences ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// 174 is the country used when none was saved.
		countryNumber = ed.getInt("countryNumber",174);

		serverUrlEditText = (EditText) findViewById(R.id.serverUrl);
		// Release builds hide the server URL field. Other builds let a URL typed here, or one
		// saved by onPause, replace both service addresses, and an empty entry keeps the current
		// ones.
		if(SettingsFromServer.getInstance().isReleaseBuild){
			findViewById(R.id.urlLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.urlLayout).setVisibility(View.VISIBLE);
			serverUrlEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String newServerUrl = serverUrlEditText.getEditableText().toString();
						if(newServerUrl.length()>0){
							serviceUrl = newServerUrl;
							serviceUrl1 = newServerUrl;
						}
						serverUrlEditText.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(serverUrlEditText.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			String savedServerUrl = ed.getString("serverUrlEditText", "");
			serverUrlEditText.setText(savedServerUrl);
			if(savedServerUrl.length() > 0){
				serviceUrl = savedServerUrl;
				serviceUrl1 = savedServerUrl;
			}
		}

		InternetRadio.track(this, "newMediaBrowserCompat");

		// Created here but only connected in onStart; the extras of the launch intent go to the
		// service as root hints.
		mMediaBrowserCompat = new MediaBrowserCompat(this, new ComponentName(this, PlayService.class),
				mMediaBrowserCompatConnectionCallback, getIntent().getExtras());

		// Restores the ad rotation so it goes on where the last session stopped.
		previousAdsItemNum = ed.getInt("previousAdsItemNum", 0);
		previousAdsTime = ed.getLong("previousAdsTime", 0);

		RadioGroup qualityRadioGroup = (RadioGroup) findViewById(R.id.qualityRadioGroup);

		// A stored id that matches none of the three quality buttons falls back to low.
		currentQuolity = ed.getInt("currentQuolity", R.id.radioButtonLow);
		if (currentQuolity != R.id.radioButtonLow && currentQuolity != R.id.radioButtonHigh && currentQuolity != R.id.radioButtonCustom) {
			currentQuolity = R.id.radioButtonLow;
		}

		qualityRadioGroup.check(currentQuolity);
		// The listener is attached after check(), so restoring the saved choice does not re-sort
		// or send any list.
		qualityRadioGroup.setOnCheckedChangeListener(this);
		favourites.clear();

		StationValues tmpRadio;
		String json;
		// Favourites may be stored in two formats: the current one is a Gson array under
		// "favourites", and the older one is a count plus numbered keys for each station, read in
		// the else branch.
		if (ed.contains("favourites")) {
			// load favourites
			Gson gson = new Gson();
			json = ed.getString("favourites", null);
			StationValues[] favouritesJS = gson.fromJson(json, StationValues[].class);
			for (StationValues s : favouritesJS) {
				favourites.put(s.id, s);
				//new init values
				if(s.dynamicScripts.size() == 0) {
					s.dynamicScripts = new ArrayList<>(Collections.nCopies(s.urls.size(), null));
				}
				if(s.u_count_last_fail_checks.size() == 0 || s.u_count_last_fail_checks.size() != s.urls.size()) {
					s.u_count_last_fail_checks = new ArrayList<>(Collections.nCopies(s.urls.size(), 0));
				}
				if(s.u_user_agents.size() == 0) {
					s.u_user_agents = new ArrayList<>(Collections.nCopies(s.urls.size(), null));
				}
			}
		} else if (ed.getInt("favourites_count", 0) > 0) {
			// load favourites
			json = ed.getString("dynamicstreams", null);
			// Dynamic stream scripts from the old format, keyed by their stream id as text so that
			// url_id can find them.
			HashMap<String, DynamicStream> dsmap = new HashMap<String, DynamicStream>();
			if (json != null) {
				Gson gson = new Gson();
				DynamicStream[] ds_t = gson.fromJson(json, DynamicStream[].class);
				for (DynamicStream dDynamicStream : ds_t) {
					dsmap.put("" + dDynamicStream.getId(), dDynamicStream);
				}
			}

			int favourites_count = ed.getInt("favourites_count", 0);
			long currentTimeMillis = System.currentTimeMillis();
			// Each old entry is read on its own: a missing name or url skips it, and an exception
			// drops only that station.
			for (int i_f = 0; i_f < favourites_count; i_f++) {
				try {
					tmpRadio = new StationValues();
					tmpRadio.name = ed.getString("name" + i_f, null);
					if(tmpRadio.name==null) {continue;}

					tmpRadio.url = ed.getString("url" + i_f, null);
					if(tmpRadio.url==null) {continue;}
					tmpRadio.urls.add( tmpRadio.url );

					tmpRadio.bitrates.add( 0 );
					tmpRadio.formats.add( null );
					tmpRadio.streamIds.add( 0L );
					tmpRadio.dynamicScripts.add( null );

					// A missing id becomes the index plus the current time, which gives every
					// station in this loop a different value.
					tmpRadio.id = ed.getLong("id" + i_f, (i_f + currentTimeMillis));
					tmpRadio.genre = ed.getString("genre" + i_f, null);
					tmpRadio.country_id = ed.getInt("country_id" + i_f, 174);
					tmpRadio.desc = ed.getString("desc" + i_f, null);
					tmpRadio.site = ed.getString("site" + i_f, null);
					tmpRadio.image = ed.getString("img" + i_f, null);
					tmpRadio.isMy = ed.getBoolean("isMy" + i_f, false);
					tmpRadio.notRoundClock = ed.getBoolean("notRoundClock" + i_f, false);
					tmpRadio.favouriteOrder = ed.getInt("favouriteOrder" + i_f, i_f);

					int bitrate_countl = ed.getInt("bitrates_count" + i_f, 0);
					tmpRadio.u_user_agents = new ArrayList<>(Collections.nCopies(bitrate_countl, null));
					tmpRadio.u_count_last_fail_checks = new ArrayList<>(Collections.nCopies(bitrate_countl, 0));
					// In the old format the first stream is held in url and named again among the
					// bitrate keys: an entry whose url equals the main url fills slot 0, and any
					// other entry becomes an extra stream.
					for (int j = 0; j < bitrate_countl; j++) {
						int bitrate_int = ed.getInt(i_f + "bitrate_int" + j, 0);
						String format = ed.getString(i_f + "format" + j, null);
						// Older text bitrates win over bitrate_int: the second space-separated
						// word is taken and "kbps" removed. Example: "2. 128kbps" gives 128; text
						// with no second word is logged and keeps bitrate_int.
						if (ed.getString(i_f + "bitrate" + j, null) != null) {
							String bitrate = ed.getString(i_f + "bitrate" + j, "");
							try {
								bitrate_int = Integer.parseInt(bitrate.split(" ")[1].replace("kbps", "").trim());
							} catch (Exception e) {
								LogWrapper.e("===", "try-catch", e);
							}
						}
						String url = ed.getString(i_f + "bitrate_url" + j, null);
						long url_id = ed.getLong(i_f + "url_id" + j, 0);
						if (tmpRadio.url.equals(url)) { // старый вариант
							tmpRadio.bitrate = bitrate_int;
							tmpRadio.bitrates.set(0, bitrate_int);
							tmpRadio.format = format;
							tmpRadio.formats.set( 0, format );
							tmpRadio.urlId = url_id;
							tmpRadio.streamIds.set( 0, url_id );
							tmpRadio.dyncamicScript = dsmap.containsKey("" + url_id) ? dsmap.get("" + url_id) : null;
							tmpRadio.dynamicScripts.set( 0, tmpRadio.dyncamicScript );
						} else {
							tmpRadio.urls.add( url );
							tmpRadio.bitrates.add( bitrate_int );
							tmpRadio.formats.add( format );
							tmpRadio.streamIds.add( url_id );
							tmpRadio.dynamicScripts.add( dsmap.containsKey("" + url_id) ? dsmap.get("" + url_id) : null );
						}
					}
					favourites.put(tmpRadio.id, tmpRadio);
				} catch (Exception e) {
					LogWrapper.e("===", "try-catch", e);
				}
			}
		}
		// Stream order follows the saved quality before any list is drawn.
		StationValues.sortBitrates(favourites.values(), currentQuolity);

		getListView().setSelector(R.drawable.bluesquare_pressed);

		topSpinners = (LinearLayout) findViewById(R.id.topSpinners);
		countriesSpinner = (Spinner) findViewById(R.id.countries_spinner);
		countriesSpinner.setOnItemSelectedListener(this);

		String[] countriesArray = new String[Countries.countries.length];
		// Fills countriesArray in spinner order and c_num_by_spin_num with the country number for
		// each spinner position; the returned value is used as the initial selection.
		int spinnerNum = Countries.sortCountriesForSpinner(countryNumber, RadioStationsActivity.this, c_num_by_spin_num, countriesArray, getResources().getString(R.string.all_countries));

		ArrayAdapter<String> adapter_country =
				new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.countries_spinner_item,
						R.id.country_name,
						countriesArray
				) {
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						LinearLayout v = (LinearLayout) super.getDropDownView(position, convertView, parent);
						TextView tv = (TextView) v.findViewById(R.id.country_name);
						final View tintView = v.findViewById(R.id.flag);
						final CheckBox allItemsCheckbox = (CheckBox) v.findViewById(R.id.allItemsCheckbox);

						// Position 0 shows a checkbox in place of a flag, ticked while
						// countryNumber is 174; every other position shows the flag of the country
						// that c_num_by_spin_num gives for it.
						if (position != 0) {
							tintView.setVisibility(View.VISIBLE);
							tintView.setBackgroundResource(Countries.countries[c_num_by_spin_num.get(position)][2]);
							allItemsCheckbox.setVisibility(View.GONE);
							v.setBackgroundColor(Color.BLACK);
						} else {
							v.setBackgroundColor(0xFF2A4849);
							allItemsCheckbox.setVisibility(View.VISIBLE);
							tintView.setVisibility(View.GONE);
							if(countryNumber == 174) {
								allItemsCheckbox.setChecked(true);
							}else{
								allItemsCheckbox.setChecked(false);
							}
						}
						tv.setTextColor(0xFFC9FBFF);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						parent.setBackgroundColor(Color.BLACK);
						return v;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						LinearLayout v = (LinearLayout) super.getView(position, convertView, parent);
						v.findViewById(R.id.allItemsCheckbox).setVisibility(View.GONE);
						TextView tv = (TextView) v.findViewById(R.id.country_name);

						v.setBackgroundColor(Color.TRANSPARENT);
						tv.setTextColor(0xFFC9FBFF);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins( 0, 0, 0, 0 );
						tv.setLayoutParams(lp);

						final View tintView = v.findViewById(R.id.flag);
						// The closed spinner shows only the flag for a chosen country and only the
						// text for position 0.
						if (position != 0) {
							tintView.setVisibility(View.VISIBLE);
							tv.setVisibility(View.GONE);
							tintView.setBackgroundResource(Countries.countries[c_num_by_spin_num.get(position)][2]);
						} else {
							tv.setVisibility(View.VISIBLE);
							tintView.setVisibility(View.GONE);
						}
						v.findViewById(R.id.high_del).setVisibility(View.GONE);
						v.findViewById(R.id.low_del).setVisibility(View.GONE);
						v.findViewById(R.id.item_layout).setPadding(5, 0, 0, 0);
						return v;
					}
				};
		countriesSpinner.setAdapter(adapter_country);
		countriesSpinner.setSelection(spinnerNum);

		defstationList.clear();

		// station edit and adding buttons
		addBtn = (Button) findViewById(R.id.addStationBtn);
		addBtn.setOnClickListener(this);
		reorganizeFavouritesBtn = (Button) findViewById(R.id.reorganizeStationList);
		reorganizeFavouritesBtn.setOnClickListener(this);
		closeReorgBtn = (Button) findViewById(R.id.closeReorgBtn);
		closeReorgBtn.setOnClickListener(this);

		// menu buttons
		menuAllStationsBtn = (LinearLayout) findViewById(R.id.menu_all_stations);
		menuAllStationsBtn.setOnClickListener(this);
		menuFavouriteBtn = (LinearLayout) findViewById(R.id.menu_favourite);
		menuFavouriteBtn.setOnClickListener(this);
		// The favourites tab icon shows a filled star only when favourites exist.
		if(favourites.size() > 0) {
			menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star);
		}else{
			menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star_d);
		}
		menuSettingsBtn = (LinearLayout) findViewById(R.id.menu_settings);
		menuSettingsBtn.setOnClickListener(this);
		exitBtn = (LinearLayout) findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(this);

		settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);

		emailBtn = (TextView) findViewById(R.id.email);
		emailBtn.setOnClickListener(this);
		syncBtn = (Button) findViewById(R.id.sync);
		syncBtn.setOnClickListener(this);
		// Sync is offered only once an account email is known.
		userEmail = ed.getString("userEmail", null);
		if (userEmail != null) {
			syncBtn.setVisibility(View.VISIBLE);
		} else {
			syncBtn.setVisibility(View.GONE);
		}
		emailBtn.setText(userEmail == null ? getResources().getString(R.string.account_setup_email) : userEmail);

		// add radio station
		playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(this);

		recButton = (Button) findViewById(R.id.recButton);
		recButton.setOnClickListener(this);
		recTimeChronometer = (Chronometer) findViewById(R.id.recordTime);
		recTimeChronometer.setVisibility(View.GONE);

		playName = (TextView) findViewById(R.id.musicCaption);

		playName.setSelected(true);
		playBlock = (LinearLayout) findViewById(R.id.playBlock);

		volumeSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		findTextView = (EditText) findViewById(R.id.textFindBtn);
		findTextView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard search action discards both lists and loads the first page with the
				// typed text, then hides the keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					stationList.clear();
					defstationList.clear();
					getMoreStations();
					findTextView.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findTextView.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		findBtn = (Button) findViewById(R.id.findBtn);
		findBtn.setOnClickListener(this);
		supportBtn = (Button) findViewById(R.id.supBtn);
		supportBtn.setOnClickListener(this);
		lastSupportBtnShowStart = ed.getLong("lastSupportBtnShowStart", 0);
		closeFindBtn = (Button) findViewById(R.id.closeFindBtn);
		closeFindBtn.setOnClickListener(this);
		timerBtn = (Button) findViewById(R.id.timerBtn);
		timerBtn.setOnClickListener(this);
		reorganizeFavouritesBtn.setVisibility(View.GONE);

		topButtons = (LinearLayout) findViewById(R.id.topButtons);

		finderLine = (LinearLayout) findViewById(R.id.finder_line);

		genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
		genreSpinner.setOnItemSelectedListener(this);
		updateGenresSpinner();

		collapseTopButtonsBtn = (Button) findViewById(R.id.collapseTopButtonsBtn);
		collapseTopButtonsBtn.setOnClickListener(this);
		// Any stored non-null value means collapsed. collapseTopButtons returns without setting
		// the tag on screens that are not small, so there the state is not kept at the next
		// onPause.
		String collapsed = ed.getString("collapseTopButtonsBtn", null);
		collapseTopButtonsBtn.setTag(collapsed);
		if (collapseTopButtonsBtn.getTag() != null) {
			collapseTopButtons();
		} else {
			expandTopButtons();
		}

		boolean useEqualizer = ed.getBoolean("useEqualizer", false);
		showEqualizerButton = (Button) findViewById(R.id.showEqualizer);
		showEqualizerButton.setOnClickListener(this);
		showEqualizerButton.setVisibility(useEqualizer ? View.VISIBLE : View.GONE);
		showEqualizerButton.setText(ed.getString("equalizerPresetName", getResources().getString(R.string.custom)));
		equalizerEnabledCheckbox = (CheckBox) findViewById(R.id.equalizerEnabled);
		equalizerEnabledCheckbox.setChecked(useEqualizer);
		equalizerEnabledCheckbox.setOnCheckedChangeListener(this);

		bufferLayout = (LinearLayout) findViewById(R.id.bufferLayout);
		boolean bufferAutoChecked = ed.getBoolean("bufferAutoChecked", true);
		bufferLayout.setVisibility(bufferAutoChecked ? View.GONE : View.VISIBLE);
		bufferText = (TextView) findViewById(R.id.bufferText);

		bufferAutoCheckbox = (CheckBox) findViewById(R.id.bufferAuto);
		bufferAutoCheckbox.setOnCheckedChangeListener(this);
		bufferAutoCheckbox.setChecked(bufferAutoChecked);

		// The default buffer is 3 seconds; the label is set by hand because setProgress only calls
		// the listener when the value actually changes.
		int bufferingSeekBarvalue = ed.getInt("bufferingSeekBar", 3);
		bufferingSeekBar = (SeekBar) findViewById(R.id.bufferSeekBar);
		bufferingSeekBar.setOnSeekBarChangeListener(this);
		bufferingSeekBar.setProgress(bufferingSeekBarvalue);
		bufferText.setText(bufferingSeekBar.getProgress() + " " + getResources().getString(R.string.timer_sec));

		boolean resumePlayAfterLostFocusValue = ed.getBoolean("resumePlayAfterLostFocus", true);
		resumePlayAfterLostFocus = (CheckBox) findViewById(R.id.resume_after_lost_audio_focus);
		resumePlayAfterLostFocus.setOnCheckedChangeListener(this);
		resumePlayAfterLostFocus.setChecked(resumePlayAfterLostFocusValue);

		boolean pauseOnHeadsetDisconnectedValue = ed.getBoolean("pauseOnHeadsetDisconnected", false);
		pauseOnHeadsetDisconnected = (CheckBox) findViewById(R.id.pause_on_headset_disconnected);
		pauseOnHeadsetDisconnected.setOnCheckedChangeListener(this);
		pauseOnHeadsetDisconnected.setChecked(pauseOnHeadsetDisconnectedValue);

		showAudioBarCheckbox = (CheckBox) findViewById(R.id.show_audio_bar);
		showAudioBarCheckbox.setOnCheckedChangeListener(this);
		showAudioBarCheckbox.setChecked(ed.getBoolean("showAudioBarCheckbox", false));
		volumeSeekBar.setVisibility(showAudioBarCheckbox.isChecked() ? View.VISIBLE : View.GONE);

		// If none of the four notification keys was ever stored, buttons 2 to 4 start on and
		// button 1 off; once any of them is stored, every missing one defaults to off.
		boolean userChangeShortNotifButtons = ed.contains("shortNotifButton1Checkbox") ||
				ed.contains("shortNotifButton2Checkbox") ||
				ed.contains("shortNotifButton3Checkbox") ||
				ed.contains("shortNotifButton4Checkbox");

		shortNotifButton1Checkbox = (CheckBox) findViewById(R.id.notif_first_checkbox);
		shortNotifButton1Checkbox.setChecked(ed.getBoolean("shortNotifButton1Checkbox", false));
		shortNotifButton1Checkbox.setOnCheckedChangeListener(this);
		shortNotifButton2Checkbox = (CheckBox) findViewById(R.id.notif_second_checkbox);
		shortNotifButton2Checkbox.setChecked(ed.getBoolean("shortNotifButton2Checkbox", !userChangeShortNotifButtons));
		shortNotifButton2Checkbox.setOnCheckedChangeListener(this);
		shortNotifButton3Checkbox = (CheckBox) findViewById(R.id.notif_third_checkbox);
		shortNotifButton3Checkbox.setChecked(ed.getBoolean("shortNotifButton3Checkbox", !userChangeShortNotifButtons));
		shortNotifButton3Checkbox.setOnCheckedChangeListener(this);
		shortNotifButton4Checkbox = (CheckBox) findViewById(R.id.notif_forth_checkbox);
		shortNotifButton4Checkbox.setChecked(ed.getBoolean("shortNotifButton4Checkbox", !userChangeShortNotifButtons));
		shortNotifButton4Checkbox.setOnCheckedChangeListener(this);

		// This selector replaces the one set earlier in onCreate.
		getListView().setSelector(R.drawable.shape_rect_transparent);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setVerticalFadingEdgeEnabled(false);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				InternetRadio.track(RadioStationsActivity.this, "onItemClick");

				// Taps on a progress row are ignored.
				if (view.findViewById(R.id.progressItem) != null && view.findViewById(R.id.progressItem).getVisibility() == View.VISIBLE) {
					return;
				}
				// The ad row opens the link stored in its tag by getView and logs the tab and link
				// to analytics. When no activity handles that link the second link from adsAppName
				// is tried, and any other failure is only logged.
				if (needAds && position == 0) {
					try {
						String tabName = (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag())?"MenuFavourite":"MenuAll";
						Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, tabName, "ads_item", ""+findViewById(R.id.adsItem).getTag().toString());
						try {
							startActivity(
									new Intent(Intent.ACTION_VIEW,
											Uri.parse(findViewById(R.id.adsItem).getTag().toString())));
						} catch (ActivityNotFoundException anfe) {
							if (findViewById(R.id.adsAppName).getTag() != null) {
								startActivity(
										new Intent(Intent.ACTION_VIEW,
												Uri.parse(findViewById(R.id.adsAppName).getTag().toString())));
							}
						}
					} catch (Throwable t) {
						LogWrapper.e("===", "try-catch", t);
					}
				} else {
					// Maps the row to a stationList index the same way the adapter does: minus the
					// ad row, then minus the favourites progress row while it is shown.
					if(needAds) {position--;}
					// need item position without header and footer
					int itemPos = (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) && isUpdateFavouritesRequestInProgress ? position-1 : position;

					playRadio(itemPos);
				}
			}
		});

        // The field is assigned inside the call, so it is set before any later step calls
        // notifyDataSetChanged.
        setListAdapter(adapter = new Adapter(this));

		// Time of the last ad, kept for onPause to save again.
		long lastTime = ed.getLong("adLastTime", 0);
		adLastTime = Calendar.getInstance();
		adLastTime.setTimeInMillis(lastTime);

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }catch (Throwable e){
            LogWrapper.e("===", "try-catch", e);
        }

        // Opens on the favourites tab when there are favourites and no ad row. Otherwise the
        // country spinner's first selection callback loads and shows the station list, when ads
        // are on, the all tab is active or favourites is empty.
        if(!needAds && favourites.size() > 0){
        	showFivourites();
		}
	}

	public void updateGenresSpinner(){
		InternetRadio.track(this, "updateGenresSpinner");
        // The genre names are copied so that putting the local all-genres label at index 0 leaves
        // Genres.genres untouched; spinner positions therefore match genre indexes.
        String[] genresList = Arrays.copyOf(Genres.genres, Genres.genres.length);
		genresList[0] = getResources().getString(R.string.all_genres);
        ArrayAdapter<String> genre_adapter =
                new ArrayAdapter<String>(
                        getApplicationContext(),
                        R.layout.countries_spinner_item,
                        R.id.country_name,
                        genresList
				) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        LinearLayout v = (LinearLayout) super.getDropDownView(position, convertView, parent);
                        v.findViewById(R.id.flag).setVisibility(View.GONE);

                        TextView tv = (TextView)v.findViewById(R.id.country_name);
                        tv.setTextColor(0xFFC9FBFF);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        parent.setBackgroundColor(Color.BLACK);

						CheckBox allItemsCheckbox = (CheckBox) v.findViewById(R.id.allItemsCheckbox);
						if(position != 0) {
							allItemsCheckbox.setVisibility(View.GONE);
							v.setBackgroundColor(Color.BLACK);
						} else {
							v.setBackgroundColor(0xFF2A4849);
							allItemsCheckbox.setVisibility(View.VISIBLE);
							// Position 0 carries the all-items checkbox, ticked while no genre
							// filter is chosen.
							if(currentGenre == 0) {
								allItemsCheckbox.setChecked(true);
							}else{
								allItemsCheckbox.setChecked(false);
							}
						}

                        return v;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        LinearLayout v = (LinearLayout) super.getView(position, convertView, parent);
                        v.findViewById(R.id.flag).setVisibility(View.GONE);

                        TextView tv = (TextView)v.findViewById(R.id.country_name);

                        v.setBackgroundColor(Color.TRANSPARENT);
                        tv.setTextColor(0xFFC9FBFF);

                        v.findViewById(R.id.high_del).setVisibility(View.GONE);
                        v.findViewById(R.id.low_del).setVisibility(View.GONE);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins( 0, 0, 0, 0 );
                        tv.setLayoutParams(lp);

                        v.findViewById(R.id.item_layout).setPadding(5, 0, 0, 0);
                        return v;
                    }
                };
        genreSpinner.setAdapter(genre_adapter);
    }

	@Override
	protected void onStart() {
		InternetRadio.track(this, "onStart");
		super.onStart();

		// Disconnecting first allows connect to run even when an earlier connection is still open,
		// since MediaBrowserCompat only connects from the disconnected state.
		mMediaBrowserCompat.disconnect();
		mMediaBrowserCompat.connect();
	}

	@Override
	protected void onResume() {
		InternetRadio.track(this, "onResume");
		super.onResume();

		SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// The app counts as out of date when the server version is more than 0.01 above the
		// installed one; a parse failure keeps the previous value. Example: server 2.5 against
		// installed 2.4 gives 0.1, so isAppLastVersion becomes false.
		try{
			isAppLastVersion = !((Double.parseDouble(SettingsFromServer.getInstance().lastAppVersion) -
			Double.parseDouble(getAppVersionName(this))) > 0.01);
		}catch (Exception e){
			LogWrapper.e("===", "try-catch", e);
		}

		// uc grows by one on each onPause. While out of date the upgrade dialog shows when uc is a
		// multiple of 3; otherwise, past 35, the rate dialog shows when uc ends in 3 or 9.
		// Example: uc 43 shows the rate dialog, and uc 42 shows the upgrade dialog when out of
		// date.
		if (sPref.getInt("uc", 0) % 3 == 0 && !isAppLastVersion){
			new UpgradeAppDialog(this).show();
		}else if (sPref.getInt("uc", 0) > 35 &&
				(sPref.getInt("uc", 0) % 10 == 9 || sPref.getInt("uc", 0) % 10 == 3)){
			appRateDialog = AppRater.showRateDialog(this);
		}

		// When uc ends in 0 or 5, the local radio check runs for a non-zero country if
		// Utils.checkWIFIInternetConn passes.
		if((sPref.getInt("uc", 0) % 10 == 0 || sPref.getInt("uc", 0) % 10 == 5) && countryNumber!=0) {
			if(Utils.checkWIFIInternetConn(getApplicationContext())) {
				ServerConnector.getInstance().checkLocalRadioAsync(getAppVersionName(this), countryNumber);
			}
		}

		// A progress dialog covers the screen until the service connects; onConnected hides it.
		if(mMediaControllerCompat==null){
			CancelableProgressDialog.showProgress(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		InternetRadio.track(this, "onActivityResult");
		switch (requestCode) {
			case ADD_RADIO_STATION:

				if (resultCode == RESULT_OK) {
					// The add and edit screen returns stream urls and ids as numbered extras; each
					// per-stream list gets one entry per url, with bitrate 0 and a null format and
					// script until the server fills them.
					Bundle b = data.getExtras();
					StationValues sv = new StationValues();
					sv.isMy = true;
					sv.name = b.getString("name");
					sv.id = b.getLong("id", System.currentTimeMillis());
					int urlsCount = b.getInt("urlsCount", 0);

					JSONArray urlsJS = new JSONArray();
					JSONArray urlIdsJS = new JSONArray();

					for (int i = 0; i < urlsCount; i++) {
						sv.urls.add( b.getString("url" + i) );
						sv.streamIds.add( b.getLong("urlid" + i) );
						sv.dynamicScripts.add( null );
						sv.u_count_last_fail_checks.add( 0 );
						sv.u_user_agents.add( null );
						sv.bitrates.add( 0 );
						sv.formats.add( null );
						urlsJS.put(sv.urls.get(i));
						urlIdsJS.put(sv.streamIds.get(i));
					}

					// The first stream becomes the active one.
					sv.dyncamicScript = sv.dynamicScripts.get(0);
					sv.url = sv.urls.get(0);
					sv.urlId = sv.streamIds.get(0);
					sv.bitrate = sv.bitrates.get(0);
					sv.format = sv.formats.get(0);
					sv.site = b.getString("site");
					sv.image = b.getString("img");
					sv.desc = b.getString("desc");
					int positionInt = b.getInt("genre");
					sv.country_id = b.getInt("countryNumber");
					// The returned genre is an index into Genres.genres; the server gets that
					// index plus 1.
					sv.genre = Genres.genres[positionInt];

					try{
						JSONObject ups = new JSONObject();
						ups.put("id", sv.id);
						// Empty strings become null locally and are left out of the JSON sent to
						// the server.
						if(sv.name!=null && !sv.name.equals("")){
							ups.put("title", sv.name);
						}else{
							sv.name = null;
						}
						if(sv.desc!=null && !sv.desc.equals("")){
							ups.put("desc", sv.desc);
						}else{
							sv.desc = null;
						}
						ups.put("genre", (positionInt+1));
						if(sv.site!=null && !sv.site.equals("")){
							ups.put("site", sv.site);
						}else{
							sv.site = null;
						}
						if(sv.image!=null && !sv.image.equals("")){
							ups.put("img", sv.image);
						}else{
							sv.image = null;
						}
						ups.put("app", "iradioapp_android");
						String vrs;
						try {
							vrs = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (Exception e) {
							LogWrapper.e("===", "try-catch", e);
							vrs="-1";
						}
						ups.put("v", vrs);
						ups.put("lang", getApplicationContext().getResources().getConfiguration().locale.getLanguage());
						ups.put("urls", urlsJS);
						ups.put("urlIds", urlIdsJS);
						ups.put("country", sv.country_id);
						if(userEmail!=null) {
							// The account email is sent as text made from its UTF-8 bytes by
							// Utils.bytesToString.
							ups.put("u", Utils.bytesToString(userEmail.getBytes(Charset.forName("UTF-8"))));
						}

						CancelableProgressDialog.showProgress(this);
						// The callback stores the station under the id the server gave it. lastId
						// is the id before the reply: if an existing favourite's image changed,
						// its cached image is deleted and idOfRefreshedImage makes its row reload.
						// An empty reply still stores the station under its current id.
						ServerConnector.getInstance().sendStationToServerAsync(ups.toString(), new com.dalrovex.android.Callback<String>() {
							@Override
							public void callback(String result) {
								final long lastId = sv.id;
								if(result!=null && result.length()>0) {
									try {
										JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
										// set up new station values
										sv.id = json.getLong("id");
										JSONObject jsonUrlIds = json.getJSONObject("urlIds");
										for(int i_ustr=0; i_ustr<sv.urls.size(); i_ustr++){
											if(jsonUrlIds.has(sv.urls.get(i_ustr))){
												sv.streamIds.set(i_ustr, jsonUrlIds.getLong(sv.urls.get(i_ustr)));
												if(i_ustr==0){
													sv.urlId = sv.streamIds.get(0);
												}
											}
										}

										if((favourites.get(lastId)!=null
												&& !Utils.equals(favourites.get(lastId).image,sv.image))){
											ImageCache.deleteImageFromCache("/images/i" + lastId + ".png");
											idOfRefreshedImage = lastId;
										}

										// The old key is removed before the new one is added, so a
										// changed id does not leave two copies.
										favourites.remove(lastId);
										favourites.put(sv.id, sv);


										// When signed in, the whole favourites set is uploaded and
										// the progress dialog stays up until that upload answers;
										// a null answer shows the error dialog.
										if(userEmail!=null && favourites.size() > 0) {
											ServerConnector.getInstance().addFavourites(favourites,
													getPackageName(), getAppVersionName(getApplicationContext()), userEmail,
													new com.dalrovex.android.Callback<Long[]>() {
														@Override
														public void callback(Long[] result) {
															CancelableProgressDialog.hideProgress();
															if (result == null) {
	                                                            new CloseDialog(RadioStationsActivity.this, null).show();
															}
														}
													});
										}else{
											CancelableProgressDialog.hideProgress();
										}
									} catch (JSONException e) {
										LogWrapper.e("===", "try-catch", e);
										if(SettingsFromServer.getInstance().logToACRACaughtErrors){
											ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));}
										CancelableProgressDialog.hideProgress();
									}
								}else{
									favourites.remove(lastId);
									favourites.put(sv.id, sv);
									CancelableProgressDialog.hideProgress();
								}
								// An added or edited station goes to the end: its order becomes
								// the map size after insertion.
								sv.favouriteOrder = favourites.size();
								favouritesChanged();
								menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star);
								showFivourites();
							}
						});
					}catch (Exception e){
						LogWrapper.e("===", "try-catch", e);
						if(SettingsFromServer.getInstance().logToACRACaughtErrors){
							ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch", e));}
					}
				}
				break;
			case REQUEST_CODE_EMAIL:
				if (resultCode == RESULT_OK) {
					// The account picker returns the chosen account name; it is written at once
					// with commit and turns on the sync button.
					String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					emailBtn.setText(email);
					userEmail = email;
					syncBtn.setVisibility(View.VISIBLE);
					SharedPreferences.Editor ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
					ed.putString("userEmail", email);
					ed.commit();
				}
				break;
			case EQUALIZER:
				// The equalizer screen keeps its preset name in preferences, so the button label
				// is read back from there.
				SharedPreferences ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
				showEqualizerButton.setText(ed.getString("equalizerPresetName", getResources().getString(R.string.custom)));
				break;
		}
	}

	@Override
	protected void onStop() {
		InternetRadio.track(this, "onStop");
		super.onStop();

		// Removing the callbacks stops late server replies from reaching this activity once it is
		// stopped.
		ServerConnector.getInstance().removeCallback(getStationsCallback);
		ServerConnector.getInstance().removeCallback(updateFavouritesCallback);
		ServerConnector.getInstance().removeCallback(syncFavouritesCallback);
		if(MediaControllerCompat.getMediaController(this)!=null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mMediaControllerCompatCallback);
        }
		mMediaBrowserCompat.disconnect();
	}

	@Override
	protected void onPause() {
		InternetRadio.track(this, "onPause");
		super.onPause();

		SharedPreferences ed = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// The file is about to be cleared, so values stored by other code, such as the current
		// radio, refresh time, equalizer settings and saved station list, are read first and
		// written back below. Any key not written here, including the old numbered favourites
		// format, is dropped.
		String currentPlyingRadioJson = ed.getString("currentPlyingRadio", null);

		long lastRefreshFavouritesList = ed.getLong("lastRefreshFavouritesList", 0);
		boolean useEqualizerVal = ed.getBoolean("useEqualizer", false);
		String equalizerBandsVal = ed.getString("equalizerBands", null);
		int currentEqualizerPresetPosition = ed.getInt("equalizerPresetPosition", 0);
		String equalizerPresetName = ed.getString("equalizerPresetName", null);
		String currentStationListPref = ed.getString("currentStationList", null);

		SharedPreferences.Editor e = ed.edit();
		e.clear();
		// uc counts pauses; onResume and showFivourites use it to time dialogs and the support
		// button.
		e.putInt("uc", ed.getInt("uc", 0) + 1);
		e.putLong("lastRefreshFavouritesList", lastRefreshFavouritesList);
		e.putInt("previousAdsItemNum", previousAdsItemNum);
		e.putLong("previousAdsTime", previousAdsTime);
		e.putLong("lastSupportBtnShowStart", lastSupportBtnShowStart);
		e.putBoolean("useEqualizer", useEqualizerVal);
		e.putString("equalizerPresetName", equalizerPresetName);
		if (equalizerBandsVal != null) {
			e.putString("equalizerBands", equalizerBandsVal);
		}
		e.putInt("equalizerPresetPosition", currentEqualizerPresetPosition);

		if (userEmail != null) {
			e.putString("userEmail", userEmail);
		}
		if(!SettingsFromServer.getInstance().isReleaseBuild) {
			e.putString("serverUrlEditText", serverUrlEditText.getEditableText().toString());
		}

		if (currentPlyingRadioJson != null) {
			e.putString("currentPlyingRadio", currentPlyingRadioJson);
		}

		String collapsed = collapseTopButtonsBtn.getTag()!=null ? collapseTopButtonsBtn.getTag().toString() : null;
		e.putString("collapseTopButtonsBtn", collapsed);

		e.putInt("countryNumber", countryNumber);

		e.putInt("currentQuolity", currentQuolity);

		e.putInt("volumeSeekBar", volumeSeekBar.getProgress());

        e.putInt("bufferingSeekBar", bufferingSeekBar.getProgress());
		e.putBoolean("bufferAutoChecked", bufferAutoCheckbox.isChecked());
		e.putBoolean("resumePlayAfterLostFocus", resumePlayAfterLostFocus.isChecked());
		e.putBoolean("showAudioBarCheckbox", showAudioBarCheckbox.isChecked());
		e.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
		e.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
		e.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
		e.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());
		e.putBoolean("pauseOnHeadsetDisconnected", pauseOnHeadsetDisconnected.isChecked());

		Gson gson = new Gson();
		// Favourites are always saved as a Gson array, the format onCreate reads first on the next
		// launch.
		e.putString("favourites", gson.toJson(favourites.values().toArray(new StationValues[] {})));

		e.putString("currentStationList", currentStationListPref);

		if(adLastTime!=null) {
			e.putLong("adLastTime", adLastTime.getTimeInMillis());
		}

		// commit writes at once, so the settings are on disk before the activity may be killed.
		e.commit();

		if(timerAd!=null) {
			timerAd.cancel();
		}
		if(appRateDialog!=null && appRateDialog.isShowing()){
			try{
				appRateDialog.cancel();
			}catch(Throwable e2){
				LogWrapper.e("===", "try-catch", e2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys move the slider by 10 within 0 and its maximum, and the default key handling
		// still runs afterwards. A setProgress from code passes fromUser false, so
		// onProgressChanged sends no setVolume for it. Example: progress 95 of 100 plus 10 is
		// clamped to 100.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int newVolume = volumeSeekBar.getProgress();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				newVolume = newVolume - 10;
			} else {
				newVolume = newVolume + 10;
			}
			if (newVolume < 0) {
				newVolume = 0;
			}
			if (newVolume > volumeSeekBar.getMax()) {
				newVolume = volumeSeekBar.getMax();
			}
			volumeSeekBar.setProgress(newVolume);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		InternetRadio.track(this, "onProgressChanged");
		if (seekBar == volumeSeekBar) {
			// Only drags by the user send a volume command, so updates from parseGetData or the
			// volume keys are not sent back.
			if (fromUser) {
				Bundle b = new Bundle();
				b.putInt("volume", seekBar.getProgress());
				if(mMediaControllerCompat!=null) {
					mMediaControllerCompat.sendCommand("setVolume", b, new ResultReceiver(new Handler()));
				}
			}
		}else if (seekBar == bufferingSeekBar) {
			// Buffering changes are sent from any source, including the reset to 2 when automatic
			// buffering is ticked.
			bufferText.setText(seekBar.getProgress() + " " + getResources().getString(R.string.timer_sec));
			if(mMediaControllerCompat!=null) {
				Bundle b = new Bundle();
				b.putInt("buffering", seekBar.getProgress());
				mMediaControllerCompat.sendCommand("setBuffering", b, new ResultReceiver(new Handler()));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	public void stopMusic() {
		InternetRadio.track(this, "stopMusic");

		if(mMediaControllerCompat!=null) {
			// Pauses, not stops, because a STOPPED state makes the controller callback finish the
			// activity.
			mMediaControllerCompat.getTransportControls().pause();
		}
        playButton.setBackgroundResource(R.drawable.ic_media_play_green);
		playButton.setTag(false);
	}

	public void playRadio() {
		InternetRadio.track(this, "playRadio");
		// The tag is true while buffering or playing, so a tap then pauses; otherwise the current
		// station starts.
		if (playButton.getTag() != null && (boolean) playButton.getTag()) {
			playButton.setTag(false);
			stopMusic();
		} else {
			play();
		}
	}

	public void play() {
		InternetRadio.track(this, "play");
        // Everything the service needs travels in the bundle: the station and the whole visible
        // list as Gson JSON, plus the current playback options. The media id is a fixed string,
        // since the station itself is in the bundle.
        Bundle b = new Bundle();
        b.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
		b.putBoolean("isAppLastVersion", isAppLastVersion);
		b.putInt("buffering", bufferingSeekBar.getProgress());
		b.putBoolean("resumePlayAfterLostFocus", resumePlayAfterLostFocus.isChecked());
		b.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
		b.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
		b.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
		b.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());

		String tabName = (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag())?"MenuFavourite":"MenuAll";

		// Recording is offered only for aac, mp3 or ogg streams without a dynamic script.
		if (currentPlyingRadio != null &&
				("aac".equals(currentPlyingRadio.format)
						||"mp3".equals(currentPlyingRadio.format)
						||"ogg".equals(currentPlyingRadio.format))
				&& currentPlyingRadio.dyncamicScript==null) {
			recButton.setVisibility(View.VISIBLE);
		}else{
			recButton.setVisibility(View.GONE);
		}

        b.putString("tabName", tabName);
        b.putString("currentStationList", new Gson().toJson(stationList.toArray(new StationValues[]{})));
        // Remembers which list the service now plays so favouritesChanged knows whether to send
        // edits of favourites.
        currentStationList = (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag())?1:0;
        b.putInt("currentStationListNumber", currentStationList);
        // Precondition: the controller must be connected before play runs, as it is used here
        // without a check.
        mMediaControllerCompat.getTransportControls().playFromMediaId("123", b);
		playBlock.setVisibility(View.VISIBLE);
		playButton.setTag(true);
        // The progress icon stays until the service reports a state.
        playButton.setBackgroundResource(R.drawable.ic_media_progress);
	}

	public void showToast() {
		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.can_t_play), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	void parseGetData(Bundle resultData){
		InternetRadio.track(this, "parseGetData");
		// Reads the service snapshot: the list it plays, the current station as JSON, the
		// recording start, the song title and the volume. Missing keys leave those fields as they
		// were.
		if (resultData.containsKey("currentStationListNumber")) {
			currentStationList = resultData.getInt("currentStationListNumber");
		}
		if(resultData.getString("currentPlyingRadio")!=null){
			currentPlyingRadio = new Gson().fromJson(resultData.getString("currentPlyingRadio"), StationValues.class);
		}
		if (currentPlyingRadio != null &&
				("aac".equals(currentPlyingRadio.format)
						||"mp3".equals(currentPlyingRadio.format)
						||"ogg".equals(currentPlyingRadio.format))
				&& currentPlyingRadio.dyncamicScript==null) {
			recButton.setVisibility(View.VISIBLE);
		}else{
			recButton.setVisibility(View.GONE);
		}

		// A non-zero recording start resumes the chronometer from that base, unless the service
		// reports a recording failure.
		if(resultData.getLong("recTimeStart")!=0) {
			long recTimeStart = resultData.getLong("recTimeStart");
			boolean recordException = resultData.getBoolean("recordException");
			if(!recordException) {
				startRecordChronometer(recTimeStart);
			}else{
				recTimeChronometer.stop();
			}
		}

		if(currentPlyingRadio!=null && currentPlyingRadio.name!=null){
			playBlock.setVisibility(View.VISIBLE);
			String radioMetadata = currentPlyingRadio.name;
			String songName = resultData.getString("playSongName");
			// While buffering, the title gets a bracketed prefix with the buffering label and the
			// percentage when known. Example: "[Buffering 40%] Station - Song".
			if(mCurrentState==PlaybackStateCompat.STATE_BUFFERING){
				String bp = resultData.getString("getBufferedPercentage");
				radioMetadata = "["
						+ getResources().getString(R.string.buffering)
						+ (bp!=null ? " " + bp + "%" : "")
						+ "] "
						+ currentPlyingRadio.name;
			}
			if(songName!=null && songName.trim().length()>0){
				radioMetadata += " - " + songName;
			}
			playName.setText(radioMetadata);
		}
		// A volume below 0 means the service has none, so the last saved slider value, 50 by
		// default, is used; a missing key reads as 0 from Bundle.getInt.
		int vol = (resultData.getInt("volume")>-1 ? resultData.getInt("volume") : getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getInt("volumeSeekBar", 50));
		volumeSeekBar.setProgress(vol);
	}

	void favouritesChanged() {
		InternetRadio.track(this, "favouritesChanged");
		// Sends the favourites in display order to the service, but only while it is connected and
		// playing from the favourites list (currentStationList 1).
		if (mMediaControllerCompat != null && currentStationList == 1) {
			Bundle b = new Bundle();
			// Ordered by favouriteOrder, then by name; a TreeSet keeps only one of two stations
			// that compare equal, so two favourites with the same order and name end up as one
			// entry in the list sent.
			TreeSet<StationValues> set = new TreeSet<StationValues>(new Comparator<StationValues>() {
				@Override
				public int compare(StationValues lhs, StationValues rhs) {
					if (lhs.favouriteOrder != rhs.favouriteOrder) {
						return lhs.favouriteOrder-rhs.favouriteOrder;
					} else {
						return lhs.name.compareTo(rhs.name);
					}
				}
			});
			set.addAll(favourites.values());
			b.putString("currentStationList", new Gson().toJson(set.toArray(new StationValues[]{})));
			mMediaControllerCompat.sendCommand("currentStationList", b, new ResultReceiver(new Handler()));
		}
	}

	private void setTimerCancel(int t) {
		InternetRadio.track(this, "setTimerCancel");
		// Sets the sleep timer in minutes, 0 clearing it, updates the icon and sends the value
		// when connected.
		timerMin = t;
		if (timerMin > 0) {
			timerBtn.setBackgroundResource(R.drawable.ic_timer);
		} else {
			timerBtn.setBackgroundResource(R.drawable.ic_timer_d);
		}
		Bundle b = new Bundle();
		b.putInt("timer", timerMin);
		if (mMediaControllerCompat != null) {
			mMediaControllerCompat.sendCommand("setTimer", b, new ResultReceiver(new Handler()));
		}
	}

	private void startRecordChronometer(long recTimeStart){
		InternetRadio.track(this, "startRecordChronometer");
		recTimeChronometer.stop();
		recTimeChronometer.setVisibility(View.VISIBLE);
		// Chronometer counts from a base on SystemClock.elapsedRealtime, so recTimeStart has to be
		// on that clock for the shown time to be right.
		recTimeChronometer.setBase(recTimeStart);
		recTimeChronometer.start();
		recButton.setBackgroundResource(R.drawable.ic_media_stop_rec);
	}

	private void startRecord(){
		InternetRadio.track(this, "startRecord");
		if (mMediaControllerCompat != null) {
			mMediaControllerCompat.sendCommand("startRecord", null,
				new ResultReceiver(new Handler()));
			// The progress icon stays until the service sends recordStarted.
			recButton.setBackgroundResource(R.drawable.ic_media_progress);
		} else {
            new CloseDialog(RadioStationsActivity.this, R.string.unknown_error_message, null).show();
		}
	}

	private static final int REQUEST_WRITE_EXTERNAL_STOREAGE = 112;

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		InternetRadio.track(this, "onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STOREAGE: {
				// Recording starts only if the first grant result is PERMISSION_GRANTED; otherwise
				// a dialog explains the refusal.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRecord();
				}else{
                    new CloseDialog(RadioStationsActivity.this, R.string.permission_upload_storage_denied_message, null).show();
				}
				break;
			}
		}
	}

    @Override
    public void onClick(View v) {

        // Fixed buttons are matched by the view itself, and row buttons, which exist once per row,
        // by their view id.
        if (v == timerBtn) {

            InternetRadio.track(this, "CLICKtimerBtn");

            final SetTimerDialog dialog = new SetTimerDialog(this);
            dialog.saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog text is taken as a number of minutes.
                    setTimerCancel(Integer.parseInt(dialog.timerValue.getText().toString()));
                    dialog.dismiss();
                }
            });
            dialog.cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTimerCancel(0);
                    dialog.dismiss();
                }
            });
            if (timerMin > 0) {
                dialog.timerValue.setText("" + timerMin);
            }

            dialog.show();
        } else if (v == recButton) {

            InternetRadio.track(this, "CLICKrecButton");

            // A new recording starts only when none is shown and none is pending, and the "init"
            // tag marks a start that was sent but not yet confirmed. From Android 6 up to but not
            // including 10 the storage permission is checked first; on other versions recording
            // starts at once.
            if(recTimeChronometer.getVisibility()!=View.VISIBLE && !"init".equals(recButton.getTag())){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String[] permissionsStoreages = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        recButton.setTag("init");
                        startRecord();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                permissionsStoreages,
                                REQUEST_WRITE_EXTERNAL_STOREAGE);
                    }
                }else{
                    recButton.setTag("init");
                    startRecord();
                }
            }else{
                // Stopping resets the button and chronometer at once, then shows the saved file
                // path from the service, "/Music/" if none is given, or an error dialog.
                recButton.setTag(null);
                recButton.setBackgroundResource(R.drawable.ic_media_rec);
                recTimeChronometer.stop();
                recTimeChronometer.setVisibility(View.GONE);

                if (mMediaControllerCompat != null) {
                    mMediaControllerCompat.sendCommand("stopRecord", null,
                            new ResultReceiver(new Handler()) { //callback receiver
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    boolean recordException = resultData.getBoolean("recordException", false);
                                    String recordFilePath = resultData.getString("recordFilePath", "/Music/");
                                    if(recordException){
                                        new CloseDialog(RadioStationsActivity.this, R.string.unknown_error_message, null).show();
                                    }else{
                                        String file_saved = String.format(getResources().getString(R.string.filename_has_been_saved), recordFilePath);
                                        new CloseDialog(RadioStationsActivity.this, file_saved, null).hideTitle().show();
                                    }
                                }
                            });
                }
            }
        } else if (v == emailBtn){

            InternetRadio.track(this, "CLICKemailBtn");

            // The account picker is limited to the two Google account types; its result comes back
            // through onActivityResult with REQUEST_CODE_EMAIL.
            Intent googleIntent = AccountPicker.newChooseAccountIntent(null, null, new String[] {
                    "com.google", "com.google.android.legacyimap" }, false, null, null, null, null);
            this.startActivityForResult(googleIntent, REQUEST_CODE_EMAIL);
        } else if (v == supportBtn){

            InternetRadio.track(this, "CLICKsupportBtn");

            new SupportDialog(this).show();
        }else if (v == syncBtn){

            InternetRadio.track(this, "CLICKsyncBtn");

            // Manual sync takes two requests: upload all favourites, then fetch stations for the
            // ids in the upload's reply, which syncFavouritesCallback merges. A null id array ends
            // the sync with an error dialog.
            CancelableProgressDialog.showProgress(this);
            ServerConnector.getInstance().addFavourites(favourites,
                getPackageName(), getAppVersionName(getApplicationContext()), userEmail,
                new com.dalrovex.android.Callback<Long[]>() {
                    @Override
                    public void callback(Long[] got_deleted_ids) {
						if(got_deleted_ids!=null) {
							ServerConnector.getInstance().getStationsByIds( true,
									Arrays.asList(got_deleted_ids), getPackageName(),
									getAppVersionName(getApplicationContext()),
									userEmail, syncFavouritesCallback);
						}else{
                            CancelableProgressDialog.hideProgress();
                            new CloseDialog(RadioStationsActivity.this, null).show();
                        }
                    }
                });

        }else if (v == collapseTopButtonsBtn){

            InternetRadio.track(this, "CLICKcollapseTopButtonsBtn");

            // The string "collapsed" is the only collapsed marker; any other tag value means
            // expanded.
            if("collapsed".equals(collapseTopButtonsBtn.getTag())){
                expandTopButtons();
            }else{
                collapseTopButtons();
            }

        }else if (v == closeFindBtn){

            InternetRadio.track(this, "CLICKcloseFindBtn");

            // Rebuilds the active tab; for the favourites and all tabs this also closes the search
            // through closeFind.
            topButtons.setVisibility(View.VISIBLE);
            if (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) {
                showFivourites();
            } else if (menuAllStationsBtn.getTag()!=null && (Boolean) menuAllStationsBtn.getTag()) {
                showAllList();
            } else if (menuSettingsBtn.getTag()!=null && (Boolean) menuSettingsBtn.getTag()) {
                showSettings();
            }
        } else if (v == findBtn){

            InternetRadio.track(this, "CLICKfindBtn");

            // The first tap opens the search field and hides the other controls; a tap while it is
            // open restarts the search from the first page.
            if (closeFindBtn.getVisibility() == View.GONE) {
                closeFindBtn.setVisibility(View.VISIBLE);
                findTextView.setVisibility(View.VISIBLE);
                topSpinners.setVisibility(View.GONE);
                topButtons.setVisibility(View.GONE);
                collapseTopButtonsBtn.setVisibility(View.GONE);
                addBtn.setVisibility(View.GONE);
                timerBtn.setVisibility(View.GONE);
                supportBtn.setVisibility(View.GONE);
                reorganizeFavouritesBtn.setVisibility(View.GONE);
            } else {
                stationList.clear();
                defstationList.clear();
                getMoreStations();
            }
        }  else if (v == exitBtn) {

            InternetRadio.track(this, "CLICKexitBtn");

            // Exit pauses, then stops the service and closes the activity.
            clearMenuColor();
            exitBtn.setBackgroundColor(0xFF386063);
            stopMusic();
            if (mMediaControllerCompat != null) {
                mMediaControllerCompat.getTransportControls().stop();
            }
            finish();
        }else if (v == playButton) {

            InternetRadio.track(this, "CLICKplayButton");

            playRadio();
        } else if (v.getId() == R.id.addFavourite) {

            InternetRadio.track(this, "CLICKaddFavourite");

            // The row index comes from the Bundle set in getView and indexes stationList as it was
            // when the row was drawn.
            final Bundle data = (Bundle) v.getTag();
            final int pos = data.getInt("pos");
            if (!favourites.containsKey(stationList.get(pos).id)){
                v.setBackgroundResource(R.drawable.ic_menu_star);
                // A new favourite goes to the end: its order is the count before insertion.
                // Example: with 5 favourites it gets order 5.
                stationList.get(pos).favouriteOrder = favourites.size();
                favourites.put(stationList.get(pos).id, stationList.get(pos));

                // Signed-in users upload the whole favourites set, and no answer is awaited.
                if(userEmail!=null ) {
                    ServerConnector.getInstance().addFavourites(favourites,
                        getPackageName(), getAppVersionName(getApplicationContext()), userEmail,
                        null);
                }

                favouritesChanged();
                if(favourites.size() > 0) {
                    menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star);
                }else{
                    menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star_d);
                }
                v.setTag(data);
                if (menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) {
                    stationList.remove(pos);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }else{
                // Removal goes through YesNoDialog; its callback removes the station, then
                // renumbers the rest from 0 in their current order so no gap remains. Example:
                // orders 0, 1, 3 become 0, 1, 2.
                YesNoDialog yesNoDialog = new YesNoDialog(this, new com.dalrovex.android.Callback<String>(){
                    @Override
                    public void callback(String result) {
                        v.setBackgroundResource(R.drawable.ic_menu_star_d);
                        favourites.remove(stationList.get(pos).id);
                        TreeSet<StationValues> set = new TreeSet<StationValues>(new Comparator<StationValues>() {
                            @Override
                            public int compare(StationValues lhs, StationValues rhs) {
                                if (lhs.favouriteOrder != rhs.favouriteOrder) {
                                    return lhs.favouriteOrder-rhs.favouriteOrder;
                                } else {
                                    return lhs.name.compareTo(rhs.name);
                                }
                            }
                        });
                        set.addAll(favourites.values());
                        int i = 0;
                        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                            StationValues s = (StationValues) iterator.next();
                            s.favouriteOrder = i;
                            i++;
                        }
                        if(userEmail!=null) {
                            ServerConnector.getInstance().deleteFavourite(stationList.get(pos).id, getPackageName(),
                                    getAppVersionName(getApplicationContext()), userEmail);
                        }

                        favouritesChanged();

                        if(favourites.size() > 0) {
                            menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star);
                        }else{
                            menuFavouriteBtn.getChildAt(0).setBackgroundResource(R.drawable.ic_menu_star_d);
                        }
                        v.setTag(data);
                        // On the favourites tab the removed station also leaves stationList at
                        // once.
                        if(menuFavouriteBtn.getTag()!=null && (Boolean) menuFavouriteBtn.getTag()) {
                            stationList.remove(pos);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, null);
                yesNoDialog.show();
            }
        } else if (v == menuFavouriteBtn) {

            InternetRadio.track(this, "CLICKmenuFavouriteBtn");

            // Tapping the active tab does nothing, and the favourites tab opens only when it has
            // stations.
            if(menuFavouriteBtn.getTag()!=null && (boolean) menuFavouriteBtn.getTag()) {return;}
            if(favourites.size() > 0) {
                showFivourites();
            }

        } else if (v == menuAllStationsBtn) {

            InternetRadio.track(this, "CLICKmenuAllStationsBtn");

            if(menuAllStationsBtn.getTag()!=null && (boolean) menuAllStationsBtn.getTag()) {return;}
            showAllList();

        } else if (v == menuSettingsBtn) {

            InternetRadio.track(this, "CLICKmenuSettingsBtn");

            if(menuSettingsBtn.getTag()!=null && (boolean) menuSettingsBtn.getTag()) {return;}
            showSettings();

        } else if (v == addBtn) {

            InternetRadio.track(this, "CLICKaddBtn");

            final Intent ri = new Intent(getApplicationContext(), AddRadioStationActivity.class);
            startActivityForResult(ri, ADD_RADIO_STATION);

        } else if (v == showEqualizerButton) {

            InternetRadio.track(this, "CLICKshowEqualizerButton");

            final Intent ri = new Intent(getApplicationContext(), EquilizerActivity.class);
            startActivityForResult(ri, EQUALIZER);

        } else if (v.getId() == R.id.editButton1) {

            InternetRadio.track(this, "CLICKeditButton1");

            // Edit reads the station from favourites by the row's id and passes its fields as
            // extras; the result returns through ADD_RADIO_STATION like an add, with the id kept.
            final Bundle data = (Bundle) v.getTag();
            final int pos = data.getInt("pos");
            long lastId = stationList.get(pos).id;
            StationValues station = favourites.get(lastId);

            final Intent ri = new Intent(getApplicationContext(), AddRadioStationActivity.class);

            if(station.name!=null) {
                ri.putExtra("name", station.name);
            }

            ri.putExtra("id", station.id);

            ri.putExtra("urlsCount", station.urls.size());
            int ubi = 0;
            for (String u : station.urls) {
                ri.putExtra("url"+ubi, u);
                ri.putExtra("urlid"+ubi, station.streamIds.get(ubi).longValue() );
                ubi++;
            }

            if(station.site!=null) {
                ri.putExtra("site", station.site);
            }

            if(station.image!=null) {
                ri.putExtra("img", station.image);
            }

            // The genre goes as its index in Genres.genres; a missing genre or index 0 is sent as
            // 0.
            if(station.genre!=null && Arrays.asList(Genres.genres).indexOf(station.genre)>0) {
                ri.putExtra("genre", Arrays.asList(Genres.genres).indexOf(station.genre));
            }else{
                ri.putExtra("genre", 0);
            }

            ri.putExtra("countryNumber", station.country_id);
            if(station.desc!=null) {
                ri.putExtra("desc", station.desc);
            }

            startActivityForResult(ri, ADD_RADIO_STATION);

        } else if (v == reorganizeFavouritesBtn) {

            InternetRadio.track(this, "CLICKreorganizeFavouritesBtn");

            // Reorder mode: showing closeReorgBtn is what makes the adapter draw the number and
            // move controls.
            addBtn.setVisibility(View.GONE);
            findBtn.setVisibility(View.GONE);
            timerBtn.setVisibility(View.GONE);
            supportBtn.setVisibility(View.GONE);
            reorganizeFavouritesBtn.setVisibility(View.GONE);
            closeReorgBtn.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();
        } else if (v == closeReorgBtn) {

            InternetRadio.track(this, "CLICKcloseReorgBtn");

            // showFivourites hides closeReorgBtn, which brings back the normal rows.
            showFivourites();
        } else if (v.getId() == R.id.editNumberButton) {

            InternetRadio.track(this, "CLICKeditNumberButton");

            // The tag is the stationList index, which in reorder mode is also the favourite's
            // display position.
            final int pos = (Integer) v.getTag();
            final EditorDialog ed = new EditorDialog(this,""+pos);
            ed.saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A value that doesn't parse as an integer, such as an empty field, leaves the
                    // dialog open.
                    try {
                        moveFavouriteFromPosToPos(pos, Integer.parseInt(ed.value.getText().toString()));
                        ed.dismiss();
                    } catch (NumberFormatException e) {
                    }
                }
            });
            ed.cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ed.dismiss();
                }
            });
            ed.show();

        } else if (v.getId() == R.id.bottomFavourite) {

            InternetRadio.track(this, "CLICKbottomFavourite");

            // Moves one step down or up; moveFavouriteFromPosToPos clamps the target to the list.
            final int pos = (int) v.getTag();
            moveFavouriteFromPosToPos(pos, pos+1);
        } else if (v.getId() == R.id.upFavourite) {

            InternetRadio.track(this, "CLICKupFavourite");

            final int pos = (int) v.getTag();
            moveFavouriteFromPosToPos(pos, pos-1);
        }
    }

	private void collapseTopButtons() {
		InternetRadio.track(this, "collapseTopButtons");

		// Collapsing applies only to short screens; elsewhere it returns without setting the tag.
		if(!isSmallLandscapeScreen) {
			return;
		}

		// Puts the main buttons to the left of a fixed 250 by 45 dp top button strip aligned
		// right, in place of below it.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id
			.mainButtons).getLayoutParams();
		lp.addRule(RelativeLayout.LEFT_OF, R.id.topButtons);
		lp.addRule(RelativeLayout.BELOW, 0);
		findViewById(R.id.mainButtons).setLayoutParams(lp);
		RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(BitmapUtils.convertDipsToPixels
				(RadioStationsActivity.this, 250), BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 45));
		lpp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpp.setMargins( BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 3),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 0),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 0),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 0) );
		topButtons.setLayoutParams(lpp);
		topButtons.invalidate();
		topButtons.requestLayout();
		collapseTopButtonsBtn.setTag("collapsed");
		collapseTopButtonsBtn.setBackgroundResource(R.drawable.ic_expand);
	}

	private void expandTopButtons(){
		InternetRadio.track(this, "expandTopButtons");

		// Restores the stacked layout: main buttons below a full-width top strip with 5 dp
		// margins, and clears the collapsed tag.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.mainButtons).getLayoutParams();
		lp.addRule(RelativeLayout.LEFT_OF, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.topButtons);
		findViewById(R.id.mainButtons).setLayoutParams(lp);
		RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup
				.LayoutParams.WRAP_CONTENT);
		lpp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpp.setMargins( BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 5),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 5),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 5),
				BitmapUtils.convertDipsToPixels (RadioStationsActivity.this, 5) );
		topButtons.setLayoutParams(lpp);
		topButtons.invalidate();
		topButtons.requestLayout();
		collapseTopButtonsBtn.setTag(null);
		collapseTopButtonsBtn.setBackgroundResource(R.drawable.ic_collapse);
	}

	private void moveFavouriteFromPosToPos(int pos, int newpos) {
		InternetRadio.track(this, "moveFavouriteFromPosToPos");

		// Precondition: stationList holds the favourites sorted by favouriteOrder with values 0 to
		// n-1. The target is clamped into the list. Example: moving from 2 to 7 in a 5-item list
		// moves to 4.
		if(newpos<0){newpos=0;}
		if(newpos>stationList.size()-1){newpos=stationList.size()-1;}
		if(pos==newpos) { return; }

		// it will also set value for item in favourites.values,
		// because favourites holds references to the same objects
		stationList.get(pos).favouriteOrder = newpos;

		// shift the order of the items between the old and the new position
		if(newpos<pos) {
			// The items in between shift by one to fill the gap. Example: moving index 3 to 1
			// turns orders 1 and 2 into 2 and 3 while the moved item takes 1; moving 1 to 3 turns
			// 3 and 2 into 2 and 1.
			for(int i=newpos;i<pos;i++){
				stationList.get(i).favouriteOrder++;
			}
		}else{
			for(int i=newpos;i>pos;i--){
				stationList.get(i).favouriteOrder--;
			}
		}

		TreeSet<StationValues> set = new TreeSet<StationValues>(new Comparator<StationValues>() {
			@Override
			public int compare(StationValues lhs, StationValues rhs) {
				if (lhs.favouriteOrder != rhs.favouriteOrder) {
					return lhs.favouriteOrder-rhs.favouriteOrder;
				} else {
					return lhs.name.compareTo(rhs.name);
				}
			}

		});
		// Re-sorting through the TreeSet rebuilds stationList in the new order before the redraw
		// and the update sent to the service.
		set.addAll(stationList);
		stationList.clear();
		stationList.addAll(set);

		adapter.notifyDataSetChanged();
		favouritesChanged();
	}

	public void clearMenuColor() {
		// Sets every tab tag to false and restores its background; the caller then marks one tab
		// as active.
		InternetRadio.track(this, "clearMenuColor");
		menuAllStationsBtn.setTag(false);
		menuFavouriteBtn.setTag(false);
		menuSettingsBtn.setTag(false);
		exitBtn.setTag(false);
		menuAllStationsBtn.setBackgroundResource(R.drawable.dark_green_borders_box);
		menuFavouriteBtn.setBackgroundResource(R.drawable.dark_green_borders_box);
		menuSettingsBtn.setBackgroundResource(R.drawable.dark_green_borders_box);
		exitBtn.setBackgroundResource(R.drawable.dark_green_borders_box);
	}

	public void showAllList(){
		InternetRadio.track(this, "showAllList");
		getListView().setVisibility(View.VISIBLE);
		settingsLayout.setVisibility(View.GONE);
		clearMenuColor();
		menuAllStationsBtn.setTag(true);
		menuAllStationsBtn.setBackgroundColor(0xFF386063);
		// stationList is emptied before closeFind, so a reload it starts uses offset 0.
		stationList.clear();
		closeFind();
		closeReorgBtn.setVisibility(View.GONE);
		reorganizeFavouritesBtn.setVisibility(View.GONE);
		addBtn.setVisibility(View.VISIBLE);
		findBtn.setVisibility(View.VISIBLE);
		timerBtn.setVisibility(View.VISIBLE);

		supportBtn.setVisibility(View.GONE);
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);

		topSpinners.setVisibility(View.VISIBLE);
		genreSpinner.setVisibility(View.VISIBLE);
		finderLine.setVisibility(View.VISIBLE);
		// Shows the pages already loaded for the current filter without a new request; only
		// closeFind or a filter change fetches again.
		stationList.addAll(defstationList.values());
		countriesSpinner.setLayoutParams(new LinearLayout.LayoutParams(countriesSpinner.getLayoutParams().width,
				countriesSpinner.getLayoutParams().height, 0.0f));
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		boolean currentSelected = false;
		// Scrolls to the playing station, one lower when the ad row is shown, or else to the top.
		for (int i = 0; i < stationList.size(); i++) {
			if (currentPlyingRadio == null || stationList.get(i).id != currentPlyingRadio.id) {
				continue;
			}
			getListView().smoothScrollToPosition( needAds ? i+1 : i);
			currentSelected = true;
			break;
		}
		if(!currentSelected) {
			getListView().smoothScrollToPosition(0);
		}
	}

	public void showFivourites() {
		InternetRadio.track(this, "showFivourites");

		SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		// Favourites are refreshed from the server when the last refresh is older than
		// updateFavouritesEvery; taking the absolute value also refreshes when the stored time
		// lies in the future.
		long lastUpdFavList = sPref.getLong("lastRefreshFavouritesList", 0);
		if(Math.abs(System.currentTimeMillis() - lastUpdFavList) > SettingsFromServer.getInstance().updateFavouritesEvery) {
			isUpdateFavouritesRequestInProgress = true;
			ServerConnector.getInstance().getStationsByIds(false,
					favourites.keySet(), getPackageName(),
					getAppVersionName(getApplicationContext()),
					userEmail, updateFavouritesCallback);
		}

		getListView().setVisibility(View.VISIBLE);
		settingsLayout.setVisibility(View.GONE);
		closeReorgBtn.setVisibility(View.GONE);
		if(favourites.size()>1) {
			reorganizeFavouritesBtn.setVisibility(View.VISIBLE);
		}
		timerBtn.setVisibility(View.VISIBLE);
		clearMenuColor();
		menuFavouriteBtn.setTag(true);
		menuFavouriteBtn.setBackgroundColor(0xFF386063);
		addBtn.setVisibility(View.VISIBLE);
		findBtn.setVisibility(View.GONE);

		int uc     = sPref.getInt("uc", 0);

		// The support button shows during the 3 days after lastSupportBtnShowStart, and again once
		// 3 days plus 4 weeks have passed, which starts a new period. It also needs uc above 70
		// and a support link from the server. Example: started on day 0, it shows on days 0 to 3,
		// hides until day 31, then a new period starts.
		boolean showSupportBtn1weekPeriod = (lastSupportBtnShowStart + 3*24*60*60*1000L + 4*7*24*60*60*1000L) < System.currentTimeMillis();
		boolean showSupportBtnWeekly = lastSupportBtnShowStart==0
				|| (lastSupportBtnShowStart + 3*24*60*60*1000L) > System.currentTimeMillis();
		if((uc>70)
			 && (showSupportBtnWeekly || showSupportBtn1weekPeriod)
			 && (SettingsFromServer.getInstance().paLink!=null || SettingsFromServer.getInstance().yaLink!=null)){
			supportBtn.setVisibility(View.VISIBLE);
			if(showSupportBtn1weekPeriod){
				lastSupportBtnShowStart = System.currentTimeMillis();
			}
		} else {
			supportBtn.setVisibility(View.GONE);
		}
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);

		// Closes an open search, which also reloads the station pages for the all tab.
		closeFind();
		findViewById(android.R.id.list).setVisibility(View.VISIBLE);

		topSpinners.setVisibility(View.GONE);
		finderLine.setVisibility(View.VISIBLE);

		stationList.clear();
		stationList.addAll(favourites.values());

		// Ordered by favouriteOrder, then by name, the same ordering favouritesChanged sends to
		// the service.
		TreeSet<StationValues> set = new TreeSet<StationValues>(new Comparator<StationValues>() {
			@Override
			public int compare(StationValues lhs, StationValues rhs) {
				if (lhs.favouriteOrder != rhs.favouriteOrder) {
					return lhs.favouriteOrder-rhs.favouriteOrder;
				} else {
					return lhs.name.compareTo(rhs.name);
				}
			}

		});
		set.addAll(stationList);
		stationList.clear();
		stationList.addAll(set);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		boolean currentSelected = false;

		for (int i = 0; i < stationList.size(); i++) {
			if(currentPlyingRadio!=null && stationList.get(i).id == currentPlyingRadio.id) {
				if(needAds){
					i++;
				}
				// Adds one for the ad row and one more for the leading progress row.
				int scrPos = isUpdateFavouritesRequestInProgress ? i + 1 : i;
				getListView().smoothScrollToPosition(scrPos);
				currentSelected = true;
				break;
			}
		}
		if(!currentSelected) {
			getListView().smoothScrollToPosition(0);
		}
	}

	public void showSettings(){
		InternetRadio.track(this, "showSettings");

		// Hides the list and empties stationList so the adapter draws nothing behind the settings
		// panel.
		getListView().setVisibility(View.GONE);
		clearMenuColor();
		closeReorgBtn.setVisibility(View.GONE);
		menuSettingsBtn.setTag(true);
		menuSettingsBtn.setBackgroundColor(0xFF386063);
		topSpinners.setVisibility(View.GONE);
		finderLine.setVisibility(View.GONE);
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);
		stationList.clear();
		settingsLayout.setVisibility(View.VISIBLE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void getMoreStations() {

		// Requests the next page from offset stationList.size() with the current country, genre
		// plus 1 and search text; the flag is set and the adapter redrawn first so the progress
		// row shows at once. Example: 40 loaded stations give offset 40.
		InternetRadio.track(this, "getMoreStations");

		isGetStationsRequestInProgress = true;
		adapter.notifyDataSetChanged();

		String q = findTextView.getVisibility() == View.VISIBLE ? findTextView.getEditableText().toString() : "";

		ServerConnector.getInstance().getStations(countryNumber, currentGenre+1,
				stationList.size(), q, getPackageName(),
				getAppVersionName(getApplicationContext()), userEmail, getStationsCallback);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		InternetRadio.track(this, "onItemSelected");

		if (parent == countriesSpinner) {

			// The spinner position maps to a country number through c_num_by_spin_num. Both lists
			// are cleared, and a reload runs only when ads are on, the all tab is active or there
			// are no favourites.
			countryNumber = c_num_by_spin_num.get(position);

			defstationList.clear();
			stationList.clear();

			if (needAds || (menuAllStationsBtn.getTag()!=null && ((boolean) 	menuAllStationsBtn.getTag())) || favourites.size()==0) {
				// getMoreStations runs before showAllList, which copies defstationList, still
				// empty here; the reply fills it later through getStationsCallback.
				getMoreStations();
				showAllList();
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (stationList.size() > 0) {
				getListView().post(new Runnable() {
					@Override
					public void run() {
						getListView().setSelection(0);
						View sel = getListView().getChildAt(0);
						if(sel!=null){
							sel.requestFocus();
						}
					}
				});
			}

		} else if (parent == genreSpinner) {
			// Picking the genre already in use, including the spinner's first callback at position
			// 0, does nothing.
			if(currentGenre == position){
				return;
			}
			currentGenre = position;

			defstationList.clear();
			stationList.clear();

			getMoreStations();

			if (stationList.size() > 0) {
				getListView().post(new Runnable() {
					@Override
					public void run() {
						getListView().setSelection(0);
						View sel = getListView().getChildAt(0);
						if(sel!=null){
							sel.requestFocus();
						}
					}
				});
			}
		}
	}

	private void playRadio(int itemPos) {
		InternetRadio.track(this, "playRadioPos");
		// Pauses first, so playRadio() then finds the button tag false and starts the new station
		// through play.
		stopMusic();
		currentPlyingRadio = stationList.get(itemPos);
		// The play count of the station is raised through Utils.incrementPlayCounter each time it
		// is started from the list.
		Utils.incrementPlayCounter(this, stationList.get(itemPos).id);
		playRadio();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
