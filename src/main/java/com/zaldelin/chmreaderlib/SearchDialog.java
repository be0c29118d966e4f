/*
 * Shows a dialog that searches the open file either through a search engine or inside the current
 * page. A search fills the shared query from the text box and the whole-word box, runs the engine
 * in a background task, and puts the returned results into the list with their count in the title.
 * The engine is taken from CHMApp.fileLoader each time the dialog is shown, and old results are
 * dropped when that loader has changed. Picking a result closes the dialog and has the viewer load
 * its URL along with the query text.
 */
package com.zaldelin.chmreaderlib;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetix.lib.SearchEngine;
import com.dordetix.SearchQuery;
import com.dordetix.SearchResult;

import java.util.Collections;
import java.util.List;

public class SearchDialog extends Dialog {
	TextView searchText;
	ListView resultList;
	CheckBox wholeWordCheck;
	CheckBox searchInPageCheck;	
	SearchEngine searchEngine;
	/**
	 * Reused for every search and read again when a result is clicked, so the loaded page receives
	 * the trimmed text of the latest search.
	 */
	final SearchQuery query  = new SearchQuery();
	CHMViewerActivity viewer;
	BindingListAdapter<SearchResult> resultAdapter;

	public SearchDialog(CHMViewerActivity viewer) {
		super(viewer);
		this.setTitle(ChmResourceIds.StringIds.search);
		this.viewer = viewer;
		// Built in the constructor rather than onCreate, so the adapter and its items stay with
		// the dialog object across shows.
		resultAdapter = new BindingListAdapter<SearchResult>(viewer,ChmResourceIds.LayoutIds.search_item, 
				new BindingListAdapter.ViewBinder<SearchResult>() {
					@Override
					public void bindView(SearchResult sr, View view) {
						TextView textTopic = (TextView) view.findViewById(ChmResourceIds.ViewIds.textTopic);
						TextView textURL = (TextView) view.findViewById(ChmResourceIds.ViewIds.textURL);
						textTopic.setText(sr.title);
						textURL.setText(sr.url);						
					}					
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ChmResourceIds.LayoutIds.search_dialog);
		searchText = (TextView)this.findViewById(ChmResourceIds.ViewIds.textSearch);
		resultList = (ListView)this.findViewById(ChmResourceIds.ViewIds.listSearchResult);
		wholeWordCheck = (CheckBox)this.findViewById(ChmResourceIds.ViewIds.checkBoxWholeWord);
		searchInPageCheck = (CheckBox)this.findViewById(ChmResourceIds.ViewIds.checkBoxSearchInPage);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SearchResult sr = (SearchResult)resultList.getItemAtPosition(position);				
				dismiss();
				// The page is looked up in the file from CHMApp.getRecentFile(), not through the
				// engine itself.
				viewer.loadPage(CHMApp.getRecentFile().fileName, sr.url, query.text);
			}			
		});
		
		Button button = (Button)this.findViewById(ChmResourceIds.ViewIds.buttonSearch);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				onSearchClick(view);				
			}
		});
		
		 searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	boolean result = false;
	                // Enter on a hardware keyboard reports IME_NULL for both key down and key up;
	                // acting only on the down event runs one search per press.
	                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
	                	onSearchClick(v);
	                    result = true;
	                }
	                return result;
	            }
	        });
		
		button = (Button)this.findViewById(ChmResourceIds.ViewIds.buttonClear);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				searchText.setText("");
				resultAdapter.clear();
			}
		});
	}
	
	private void updateTitle(int count)
	{
		this.setTitle(getContext().getString(ChmResourceIds.StringIds.search)+": "+count+" found");
	}

	@Override
	public void show() {
		super.show();
		// Clears only when an earlier engine exists and differs from the current loader; reopening
		// with the same loader keeps the old results and title.
		if (searchEngine != null && searchEngine != CHMApp.fileLoader)
		{
			resultAdapter.clear();			
		}
		searchEngine = CHMApp.fileLoader;
	}

	public void onSearchClick(View view)
    {
		if (searchInPageCheck.isChecked()){
			this.viewer.findAndHighlight(this.searchText.getText().toString());
    		this.dismiss();
			return;
		}
		
    	// The placeholder shows at once; the short-text branch clears it immediately, otherwise
    	// SearchTask replaces it with the real results.
    	resultAdapter.setSingleItem(new SearchResult(getContext().getString(ChmResourceIds.StringIds.searching)));
    	String text = searchText.getText().toString();
    	// The length test counts the untrimmed text: "ab " has length 3 and goes on to search for
    	// "ab".
    	if (text.length()<3 || CHMApp.fileLoader==null){
    		resultAdapter.clear();
    		updateTitle(0);
    	}
    	else{
    		query.exactMatch = wholeWordCheck.isChecked();
    		query.text = text.trim();
    		new SearchTask().execute();
    	}
    }
	
	/**
	 * doInBackground runs off the UI thread and onPostExecute runs on it, so only showResults
	 * touches views; an exception from the engine is logged and shown as zero results.
	 */
	class SearchTask extends AsyncTask<Void, Void, List<SearchResult>>{
		@Override
		protected List<SearchResult> doInBackground(Void... params) {
			List<SearchResult> rs;
			try {
				rs = searchEngine.search(query);
			} catch (Exception e) {				
				Log.e("SearchDialog","search",e);
				rs = Collections.emptyList();
			}
			return rs;
		}
		
		@Override
		protected void onPostExecute(List<SearchResult> result) {			
			showResults(result);
		}
		
		protected void showResults(List<SearchResult> result)
		{		
			// Three results give a title of the search string followed by ": 3 found".
			updateTitle(result.size());
			resultAdapter.setItems(result);			
			resultList.invalidate();
		}
	}
	
}
