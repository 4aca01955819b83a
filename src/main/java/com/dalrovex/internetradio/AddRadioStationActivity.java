package com.dalrovex.internetradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalrovex.android.Countries;
import com.dalrovex.android.Genres;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Adds an own station, or edits one when opened with the extras of RadioStationsActivity's edit
 * button. Save returns RESULT_OK with the same extras, which onActivityResult there reads.
 */
public class AddRadioStationActivity extends Activity implements View.OnClickListener {

	private EditText nameEdit;
	private EditText siteEdit;
	private EditText imageEdit;
	private EditText descEdit;
	private LinearLayout urlsLayout;
	private Spinner genreSpinner;
	private Spinner countrySpinner;
	private Button addUrlBtn;
	private Button saveBtn;
	private Button cancelBtn;

	/**
	 * One url field per stream, with the url and stream id it was opened with ("" and 0 for a new
	 * field). A url kept as it was keeps its stream id; a changed one is sent with id 0.
	 */
	private ArrayList<EditText> urlEdits = new ArrayList<EditText>();
	private ArrayList<String> openedUrls = new ArrayList<String>();
	private ArrayList<Long> openedUrlIds = new ArrayList<Long>();

	// spinner position to Countries id, filled by Countries.sortCountriesForSpinner
	private HashMap<Integer, Integer> c_num_by_spin_num = new HashMap<Integer, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InternetRadio.track(this, "AddRadioStationActivity.onCreate");
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_radio_station_activity);

		nameEdit = (EditText) findViewById(R.id.stationNameEdit);
		siteEdit = (EditText) findViewById(R.id.stationSiteEdit);
		imageEdit = (EditText) findViewById(R.id.stationImageEdit);
		descEdit = (EditText) findViewById(R.id.stationDescEdit);
		urlsLayout = (LinearLayout) findViewById(R.id.urlsLayout);
		genreSpinner = (Spinner) findViewById(R.id.stationGenreSpinner);
		countrySpinner = (Spinner) findViewById(R.id.stationCountrySpinner);
		addUrlBtn = (Button) findViewById(R.id.addUrlBtn);
		addUrlBtn.setOnClickListener(this);
		saveBtn = (Button) findViewById(R.id.saveStationBtn);
		saveBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelStationBtn);
		cancelBtn.setOnClickListener(this);

		Bundle b = getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}

		// Index 0 of Genres.genres is empty; the spinner shows "all genres" there.
		String[] genresList = Arrays.copyOf(Genres.genres, Genres.genres.length);
		genresList[0] = getResources().getString(R.string.all_genres);
		ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genresList);
		genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genreSpinner.setAdapter(genreAdapter);
		genreSpinner.setSelection(b.getInt("genre", 0));

		// 174 is "all countries", the default of a new station.
		String[] countriesArray = new String[Countries.countries.length];
		int spinnerNum = Countries.sortCountriesForSpinner(b.getInt("countryNumber", 174), this, c_num_by_spin_num,
				countriesArray, getResources().getString(R.string.all_countries));
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesArray);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setSelection(spinnerNum);

		nameEdit.setText(b.getString("name", ""));
		siteEdit.setText(b.getString("site", ""));
		imageEdit.setText(b.getString("img", ""));
		descEdit.setText(b.getString("desc", ""));
		int urlsCount = b.getInt("urlsCount", 0);
		for (int i = 0; i < urlsCount; i++) {
			addUrlField(b.getString("url" + i, ""), b.getLong("urlid" + i, 0));
		}
		if (urlsCount == 0) {
			addUrlField("", 0);
		}
	}

	private void addUrlField(String url, long urlId) {
		EditText urlEdit = new EditText(this);
		urlEdit.setHint(R.string.station_url);
		urlEdit.setSingleLine(true);
		urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		urlEdit.setText(url);
		urlsLayout.addView(urlEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		urlEdits.add(urlEdit);
		openedUrls.add(url);
		openedUrlIds.add(urlId);
	}

	@Override
	public void onClick(View v) {
		if (v == addUrlBtn) {
			InternetRadio.track(this, "CLICKaddUrlBtn");
			addUrlField("", 0);
			urlEdits.get(urlEdits.size() - 1).requestFocus();
		} else if (v == cancelBtn) {
			InternetRadio.track(this, "CLICKcancelStationBtn");
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == saveBtn) {
			InternetRadio.track(this, "CLICKsaveStationBtn");
			Intent data = new Intent();
			// Empty url fields are left out; onActivityResult needs at least one url.
			int urlsCount = 0;
			for (int i = 0; i < urlEdits.size(); i++) {
				String url = urlEdits.get(i).getText().toString().trim();
				if (url.length() == 0) {
					continue;
				}
				data.putExtra("url" + urlsCount, url);
				data.putExtra("urlid" + urlsCount, url.equals(openedUrls.get(i)) ? openedUrlIds.get(i) : 0L);
				urlsCount++;
			}
			if (urlsCount == 0) {
				Toast.makeText(getApplicationContext(), R.string.need_url, Toast.LENGTH_SHORT).show();
				return;
			}
			data.putExtra("urlsCount", urlsCount);
			// A new station sends no id; onActivityResult then gives it a local one.
			if (getIntent().hasExtra("id")) {
				data.putExtra("id", getIntent().getLongExtra("id", 0));
			}
			data.putExtra("name", nameEdit.getText().toString());
			data.putExtra("site", siteEdit.getText().toString());
			data.putExtra("img", imageEdit.getText().toString());
			data.putExtra("desc", descEdit.getText().toString());
			data.putExtra("genre", genreSpinner.getSelectedItemPosition());
			data.putExtra("countryNumber", (int) c_num_by_spin_num.get(countrySpinner.getSelectedItemPosition()));
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
