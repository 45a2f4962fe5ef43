/*
 * Lists the service's sites, sorted by the collection's comparator and narrowed by the words in
 * the filter box, and opens Activity_Site_Details for a tapped site. When the service connects,
 * the activity starts the service's background work and fills the list. Each filter edit rebuilds
 * the list at once. updateState rebuilds only when the collection's version differs from the one
 * recorded at the last rebuild, and it also shows the sign-in details and the update-error
 * message.
 */
package calsadex.android.NimbusEngineer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import calsadex.android.NimbusEngineer.Database.Site;

/**
 * The signed-in engineer's sites in the service's order, each with its next visit, narrowed by the
 * filter box. A tap opens the site's details.
 */
public class Activity_Sites extends ActivityBase
{
	public static String EXTRA_FIRSTRUN = "firstrun";

	SitesAdapter mAdapter = new SitesAdapter();
	/**
	 * This holds the version recorded by the last RefreshSites. It starts at -1, so the first
	 * updateState rebuilds unless getVersion returns -1.
	 */
	int mVersion = -1;

	@Override
	int getContentView()
	{
		return R.layout.sites;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(Activity_Sites.this, Activity_Site_Details.class);
				// The position indexes the filtered list, so the adapter maps it to the Site shown
				// in that row.
				intent.putExtra(Activity_Site_Details.EXTRA_SITE_ID, mAdapter.getItem(position).Id);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});

		((EditText)findViewById(R.id.filterText)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s)
			{
				// Every edit, including each typed character, rebuilds the whole list.
				RefreshSites();
			}
		});
	}

	@Override
	protected void OnServiceConnected()
	{
		super.OnServiceConnected();

		// Starts the service's background work: user data refresh, token resend, notifications
		NimbusService.backgroundStartup();
		RefreshSites();
	}

	/**
	 * Takes the sites in the service's order and keeps those whose name, reference, client or
	 * protocol hold every word of the filter.
	 */
	void RefreshSites()
	{
		// Edits made before the service connects are dropped; OnServiceConnected runs the first
		// rebuild.
		if (NimbusService == null)
			return;

		String filter = ((EditText)findViewById(R.id.filterText)).getText().toString().trim().toLowerCase();
		// The text is trimmed, lowercased, then split on runs of whitespace. For example, "  Acme
		// Boiler " gives acme and boiler, and an empty box gives no tokens.
		String[] tokens = filter.isEmpty() ? new String[0] : filter.split("\\s+");

		Site[] sites;
		// The copy and its version are taken under the same lock, so the recorded version matches
		// the sites copied.
		synchronized (NimbusService.Sites)
		{
			sites = NimbusService.Sites.values().toArray(new Site[0]);
			mVersion = NimbusService.Sites.getVersion();
		}
		// Sorting works on the copy, outside the lock.
		Arrays.sort(sites, NimbusService.Sites.getComparator());

		ArrayList<Site> list = new ArrayList<Site>();
		for (Site site : sites)
		{
			if (site.filter(tokens))
				list.add(site);
		}
		// The adapter's list is replaced rather than changed in place, then the view is told to
		// redraw.
		mAdapter.mSites = list;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void updateState()
	{
		// Comparing versions skips refiltering when no site has changed since the last rebuild.
		if (NimbusService.Sites.getVersion() != mVersion)
			RefreshSites();

		TextView details = (TextView)findViewById(R.id.details);
		// The details keep their last text while no engineer is signed in.
		if (NimbusService.SignedInEngineer != null)
			details.setText(NimbusService.getSigninDetails());

		findViewById(R.id.message).setVisibility(NimbusService.getUserDataUpdateError() ? View.VISIBLE : View.GONE);

		super.updateState();
	}

	class SitesAdapter extends BaseAdapter
	{
		ArrayList<Site> mSites = new ArrayList<Site>();

		@Override
		public int getCount()
		{
			return mSites.size();
		}

		@Override
		public Site getItem(int position)
		{
			return mSites.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so they shift whenever the filter changes.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A recycled row view is reused; only a missing one is inflated.
			if (view == null)
				view = LayoutInflater.from(Activity_Sites.this).inflate(R.layout.site_entry, parent, false);

			Site site = getItem(position);
			((TextView)view.findViewById(R.id.name)).setText(site.Name);
			((TextView)view.findViewById(R.id.detail)).setText(site.Client != null ? site.Client.name : "");
			((TextView)view.findViewById(R.id.desc)).setText(site.getVisitDueIn(NimbusService));
			return view;
		}
	}
}
