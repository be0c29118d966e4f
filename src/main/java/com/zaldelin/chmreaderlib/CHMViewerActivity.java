/*
 * Shows a page from an opened archive or a plain file in a WebView and keeps the reader's position
 * in the shared CHMApp.state. onCreate chooses a loader by file extension, then loadPage builds a
 * UriChain URL, stores it as state.currentUrl and loads it. The nested WebViewClient updates the
 * recent-file entry when a page starts, and restores scroll, colors and width when it finishes. It
 * also rewrites in-archive links. navigateTo moves between home, next, previous and contents pages
 * through CHMApp.fileLoader. That loader is null for non-archive files, so these moves do nothing
 * there. Preference changes apply at once and flag a reload for onRestart.
 */
package com.zaldelin.chmreaderlib;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.chm.mht.MhtParser;
import com.dordetix.ChmException;
import com.dordetix.ChmUtil;
import com.zaldelin.chmpath.FileTypes;
import com.zaldelin.chmpath.FileTypes.FileType;
import com.zaldelin.chmpath.UriChain;
import com.zaldelin.chmreaderlib.CHMPrefs.ColorMode;
import com.zaldelin.chmreaderlib.CHMPrefs.PrefKey;
import com.zaldelin.chmreaderlib.CHMReaderState.FileState;
import com.zaldelin.chmreaderlib.ChmResourceIds.LayoutIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.MenuIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

@SuppressLint("SetJavaScriptEnabled")
public class CHMViewerActivity extends Activity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Keeps CHMApp.state in step with what the WebView loads; it depends on currentUrl having been
	 * set before each load starts.
	 */
	class ViewerWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
        @Override
        public void onPageStarted(WebView  view, String url, Bitmap favicon){
        	super.onPageStarted(view,url,favicon);
			UriChain currentUrl = CHMApp.state.currentUrl;
			if (currentUrl != null) {
				// A single chain records only its last path as the recent file. Otherwise the
				// first element names the archive and the last the page inside it.
				if (currentUrl.isSingle()) {
					CHMApp.state.replaceRecentFile(currentUrl.getLast().getPath());
					CHMApp.saveState();
				} else {
					String path = currentUrl.getLast().toString();
					// the generated table of contents and pdf pages are not remembered as the current page
					if (path.indexOf("hhc_index.html")<0) {
						if (!"pdf".equals(ChmUtil.getUrlExtension(path))){
							FileState fl = CHMApp.state.getByName(currentUrl.getFirst().getPath());
							if (fl != null) {
								// Moving to a different page resets scrollY to 0 so the old page's
								// offset is not applied to the new one; reloading the same page
								// keeps the stored offset.
								if (!fl.page.equals(currentUrl.getLast().getPath()) ) {
									fl.page = currentUrl.getLast().getPath();
									fl.scrollY = 0;
								}
							} else {
								// An archive not yet in the state gets a fresh entry, which is
								// stored only by updateRecentFile below.
								fl = new FileState(currentUrl.getFirst().getPath(), currentUrl.getLast().getPath());
							}
							
							// A horizontal scroll of 0 leaves any stored scrollX in place.
							if ( view.getScrollX() !=0) {
								fl.scrollX = view.getScrollX();
								Log.i("CHMWebViewClient", "scrollX="+fl.scrollX);
							}
							CHMApp.state.updateRecentFile(fl);
							CHMApp.saveState();
						}
					}
				}
			}
			
			// Zoom is kept as a percentage (see onScaleChanged), matching what setInitialScale
			// expects, e.g. 150 for 1.5x; it is applied on every page start.
			view.setInitialScale(CHMApp.getRecentFile().zoom);
        }
        
		@Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            String openedFile = CHMApp.state.currentUrl.toString();
            // A pdf entry is resolved to a real file and handed to an external viewer. Any failure
            // returns early, skipping scroll, color and highlight handling.
            if ( "pdf".equals( ChmUtil.getUrlExtension(openedFile)) ) {
    			if (CHMApp.contentProvider == null) {
    				Log.e("CHMWebViewClient", "contentProvider is null");
    				return ;
    			}
    			try {
    				String path = CHMApp.contentProvider.resolvePath(openedFile);
    				File target = new File(path);
    				if (!target.exists()) {
    					Log.e("CHMWebViewClient", "non existing pdf file: " + path);
    					return ;
    				}
    	    
    				// hand the extracted pdf over to an external viewer
    				Uri uri = Uri.fromFile(target);
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.setDataAndType(uri, "application/pdf");
    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(intent);
    			} catch (Exception e) {
    				Toast.makeText(CHMViewerActivity.this, "Launch PDF app failed"+e.getMessage(), Toast.LENGTH_SHORT).show();
    				return ;
    			}
    		}
            
            restoreScroll(view);
            ColorMode mode = CHMPrefs.getLowLightMode();
            if (mode!= ColorMode.disabled ) {
            	if ( mode == ColorMode.invertColor ) {
            		// invertColor inverts the whole page with a CSS filter. Every other mode uses
            		// the enum constant's name as the body text color, on a black background.
            		view.loadUrl("javascript:{document.getElementsByTagName('html')[0].style['-webkit-filter'] = 'invert(100%)';}");
            	} else {
            		view.loadUrl("javascript:("+"function() { var stl = document.getElementsByTagName('body')[0].style; stl.color = '"+mode.name()+"'; stl.background='black'; })()");
            	}
            }
            
            // true only here, for a fresh page; scale changes pass false so the table style is not
            // appended to head again.
            applyWidthFix(view, true);
            WebViewCompat.setFindIsUp(view, false);
            
            // After 300 ms the highlight and scroll restore run again. Because restoreScroll does
            // nothing while the content height is 0, this second call covers pages not yet laid
            // out on the first one.
            view.postDelayed(new Runnable() {
				@Override
				public void run() {
					findAndHighlight(pendingAnchor);
					restoreScroll(view);
				}
			}, 300);
        }
        
        private void applyWidthFix(WebView view, boolean fixTableLayout) {
        	// Only above API 18 and outside desktop view: the body width becomes the window width
        	// minus 10 px, e.g. 400 becomes 390, so text wraps to the screen.
        	if (Build.VERSION.SDK_INT > 18 && !CHMPrefs.isUseDesktopView() ) {
        		view.loadUrl("javascript:{document.getElementsByTagName('body')[0].style.width=(window.innerWidth-"+10+")+'px';}");
        		if (fixTableLayout && CHMPrefs.isUseFixedTableLayout()) {
        			view.loadUrl("javascript:{document.getElementsByTagName('head')[0].innerHTML+='<style>table {table-layout: fixed}</style>';}");
        		}
        	}
        }
        
        @Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			// Reads the view's own scale rather than newScale and stores it as a percentage, e.g.
			// 1.25 becomes 125.
			CHMApp.getRecentFile().zoom = (int)(view.getScale() * 100);
			applyWidthFix(view,false);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean rc = false;
        	try {
	        	// Links starting with http are left to the WebView untouched (rc stays false);
	        	// every other link is resolved against the current chain.
	        	if (!url.startsWith("http")) {
	        		if ( CHMApp.state.currentUrl != null && CHMApp.state.currentUrl.uris.size()>1 ) {//ignore single url
		        		// Inside an archive, a prefixed link without "::" is stripped of the
		        		// prefix before UriChain resolves it against the current chain.
		        		if (url.indexOf("::")<0 && url.startsWith(UriChain.PREFIX)) {
		        			url = url.substring(UriChain.PREFIX.length());
		        		}
		        	}
	        		UriChain newUrl = new UriChain(url, CHMApp.state.currentUrl);
	        		boolean javaScriptEnabled = !CHMPrefs.isDisableJavascript();
	        		// the generated table of contents always needs javascript
	        		if (!javaScriptEnabled && newUrl.getLast().toString().indexOf("hhc_index.html")>=0) {
	        			javaScriptEnabled = true;
	        		}
	        		view.getSettings().setJavaScriptEnabled(javaScriptEnabled);
	        		
					// Set before the load begins so onPageStarted sees the new page.
					CHMApp.state.currentUrl = newUrl;
	        		if ( !newUrl.isSingle() ) {
		        		// "%2E" is turned back into ".", e.g. "a%2Ehtm" becomes "a.htm". Only when
		        		// the result differs from the clicked url is it loaded here and the
		        		// original load cancelled.
		        		String fixedUrl = newUrl.toString().replace("%2E", ".");
		        		if (!fixedUrl.equals(url)) {
		        			view.loadUrl(fixedUrl);
		        			rc=true;
		        		}
	        		}
	        	}
        	} catch (URISyntaxException e) {
        		// On a parse error currentUrl is left unchanged and false is returned, so the
        		// WebView loads the raw url itself.
        		Log.e("CHMWebViewClient", "Error parsing URL" + url, e);
        	}
            return rc;
        }
    }
	
	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is hidden once progress reaches 100; the value is scaled by 100, e.g. 42
			// becomes 4200.
			loadProgress.setVisibility( newProgress<100 ? View.VISIBLE : View.GONE);
			loadProgress.setProgress(newProgress*100);
		}
	}
	
	enum NavigationTarget {
		home,next,previous,content;
	}
	
    private MyWebView webView;
    /**
     * Set only for chm and zip files; a null value hides the matching menu item.
     */
    private String contentPath,homePath;
    /**
     * initialLoad makes the next restoreScroll use the saved or bookmarked position;
     * scrollRestorePending is only logged.
     */
    private boolean hasNextPage, initialLoad, scrollRestorePending;
    /**
     * Its position is in thousandths of the content height and overrides the saved scrollY on the
     * initial load.
     */
    private BookmarkManager.Bookmark pendingBookmark;
    /**
     * Text to highlight once the page finishes loading; findAndHighlight clears it.
     */
    private String pendingAnchor;
    private boolean fullScreen;
	private ProgressBar loadProgress;
    /**
     * Set by any preference change and consumed in onRestart.
     */
    private boolean needsReload;
    private SearchDialog searchDialog;
    private BookmarkDialog bookmarkDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	    	fullScreen = CHMPrefs.isFullScreen();

	    	// Set here and cleared in onDestroy.
	    	CHMContentProvider.started=true;
	    	ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	    	CHMPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
	    	applyKeepScreenOn();
	    	setRequestedOrientation(CHMPrefs.getOrientation().orientationValue);

	    	initialLoad = scrollRestorePending = true;
	        setContentView(LayoutIds.chm_viewer);
	        
	        webView = (MyWebView)findViewById(ViewIds.webView);
	        loadProgress = (ProgressBar)findViewById(ViewIds.progressBar);
	        webView.setFullscreen(fullScreen);
	        webView.setWebViewClient(new ViewerWebViewClient());
	        webView.setWebChromeClient(new ProgressChromeClient());
	        
	        WebViewCompat.setBuiltInZoomControlsCompat(webView.getSettings(), !CHMPrefs.isHideZoomButton());
	        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	        webView.getSettings().setUseWideViewPort(CHMPrefs.isUseDesktopView());
	        webView.getSettings().setDefaultTextEncodingName(CHMPrefs.getCharacterEncoding());
	        // Whatever CHMApp.getRecentFile() names is opened, so it must be set before this
	        // activity starts.
	        final String fileName = CHMApp.getRecentFile().fileName;
	        
	        // only chm and zip archives have a loader with navigation information
	        FileType curFileType = FileTypes.FileType.fromExtension(fileName);
			if (curFileType == FileType.chm || curFileType == FileType.zip) {
				CHMApp.fileLoader = CHMContentProvider.openArchive(fileName);
				contentPath = CHMApp.fileLoader.getContentPath();
				homePath = CHMApp.fileLoader.getHomePath();
				hasNextPage = CHMApp.fileLoader.hasNextPage();
			} else if (curFileType == FileType.mht) {
				// A web archive is unpacked, and the page it holds is shown as a plain file.
				CHMApp.fileLoader = null;
				// The web archive is parsed into a cache directory under the storage root, and the
				// parser's result is opened as a plain file. The return skips the general openPage
				// below.
				openPage(new MhtParser(fileName, CHMApp.storageRoot + "/cache" + new File(fileName).getAbsolutePath()).parse(), "");
				return;
			} else {
				CHMApp.fileLoader = null;
			}
	        openPage(fileName, CHMApp.getRecentFile().page);
        } catch (Exception e) {
        	// Wrapped without a throws clause, so ChmException is unchecked.
        	throw new ChmException(e);
        }
    }
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    // Reloads only when a preference changed while the activity was stopped.
	    if (needsReload) {
	    	needsReload=false;
			webView.reload();
		}
	}

	public void openPage(String archiveFile, String path) throws IOException {
		loadPage(archiveFile, path, null);
	}
	
	public void openBookmark(String archiveFile, final BookmarkManager.Bookmark bookmark) throws IOException {
		pendingBookmark = bookmark;
		// Resets initialLoad so restoreScroll uses the bookmark position instead of the saved one.
		initialLoad = scrollRestorePending = true;
		openPage(archiveFile, bookmark.page);
	}
	
	public void loadPage(String archiveFile, String path, String anchor) {
		pendingAnchor = anchor;
		if (CHMApp.fileLoader!=null) {
			// For archives, an empty or null path falls back to the home page, and a leading slash
			// is added if missing.
			if( path==null||path.length()==0 ) path = CHMApp.fileLoader.getHomePath();
			if (!path.startsWith("/")) path = "/"+path;
		}
		String url = UriChain.PREFIX + UriChain.join(archiveFile,path);
		setTitle(ChmUtil.getFileName(archiveFile));
		// JavaScript is enabled for every direct load, whatever the preference; link clicks decide
		// again in shouldOverrideUrlLoading.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		try {
			// Stored with no parent chain. On a parse error the previous currentUrl stays.
			CHMApp.state.currentUrl = new UriChain(url, null);
		} catch (URISyntaxException e) {
			Log.e("CHMViewer", "Error parsing URL"+url, e);
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        saveViewState();
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
        CHMContentProvider.started = false;
        CHMPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        saveViewState();
    }
    
    /**
     * Runs on pause and on destroy, so the last position and orientation survive when the activity
     * is recreated.
     */
    private void saveViewState() {
        CHMApp.getRecentFile().scrollY = webView.getScrollY();
        CHMApp.getRecentFile().scrollX = webView.getScrollX();
        CHMApp.getRecentFile().orentation= getResources().getConfiguration().orientation;
        CHMApp.saveState();
	}

	/**
	 * Returns true only when a target path was found. content appends the TOC anchor for the
	 * current page, giving contentPath#anchor.
	 */
	public boolean navigateTo(NavigationTarget target) throws IOException {
		boolean rc=false;
		FileState rf = CHMApp.state.getRecentFile();
		if (rf!=null && CHMApp.fileLoader!=null) {
			String path = null;
			switch(target) {
			case home: path = homePath; break;
			case next: path = CHMApp.fileLoader.getNextPage(rf.page);break;
			case previous: path = CHMApp.fileLoader.getPreviousPage(rf.page); break;
			case content: path = contentPath+"#"+CHMApp.fileLoader.getTocAnchor(rf.page); break;
			}
			if (path != null) {
				openPage(rf.fileName, path);
				rc=true;
			}
		}
		return rc;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.chm_view_menu, menu);
		// Visibility uses the values set in onCreate, which stay false or null for non-archive
		// files.
		menu.findItem(ViewIds.itemNext).setVisible(hasNextPage);
		menu.findItem(ViewIds.itemContent).setVisible(contentPath!=null);
		menu.findItem(ViewIds.itemHome).setVisible(homePath!=null);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checked each time the menu is shown, so Back and Forward follow the WebView history.
		menu.findItem(ViewIds.itemBack).setEnabled(webView.canGoBack());
		menu.findItem(ViewIds.itemForward).setEnabled(webView.canGoForward());
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void applyKeepScreenOn() {
		if (CHMPrefs.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			int id = item.getItemId();
	        if(id==ViewIds.itemZoomIn) {
	            webView.zoomIn();
	        } else if(id==ViewIds.itemZoomOut) {
	            webView.zoomOut();
	        } else if(id==ViewIds.itemBack) {
	            webView.goBack();
	        } else if(id==ViewIds.itemForward) {
	            webView.goForward();
	        } else if(id==ViewIds.itemContent) {
	            navigateTo(NavigationTarget.content);
	        } else if(id==ViewIds.itemPrevious) {
	            navigateTo(NavigationTarget.previous);
	        } else if(id==ViewIds.itemNext) {
	            navigateTo(NavigationTarget.next);
	        } else if(id==ViewIds.itemHome) {
	            navigateTo(NavigationTarget.home);
	        } else if(id==ViewIds.itemPreference) {
	            startActivity(new Intent(this, CHMPrefs.class));
	       	} else if(id==ViewIds.itemSearch) {
	            showSearch();
	        } else if(id==ViewIds.itemBookmark) {
	        	if (bookmarkDialog==null) {
	        		bookmarkDialog = new BookmarkDialog(this);
	        	}
	        	bookmarkDialog.show();
	        }
		} catch (Exception e) {
			Log.e("CHMViewer", "onMenuItemSelected: exception", e);
		}
		// Exceptions are only logged, and super is called for every item.
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void showSearch() {
		if (searchDialog==null) {
			searchDialog = new SearchDialog(this);
		}
		searchDialog.show();
	}
	
	protected void restoreScroll(WebView view) {
		int newScrollY;
		// Does nothing until the page has a height. With a height of 5000 and a bookmark position
		// of 250, the target is 5000*250/1000 = 1250.
		if (view.getContentHeight()>0) {
			if (initialLoad) {
				newScrollY = CHMApp.getRecentFile().scrollY;
				// bookmark positions are stored in thousandths of the content height
				if (pendingBookmark!=null){
					newScrollY = view.getContentHeight() * pendingBookmark.position / 1000;
				}
				
				Log.d("CHMViewer"," afterLoad: scrollY="+newScrollY+"; view.getContentHeight()="+view.getContentHeight()+";initialLoad="+initialLoad+";initialLoad1="+scrollRestorePending);
				view.scrollTo(CHMApp.getRecentFile().scrollX, newScrollY);
				// Cleared so later calls, such as the delayed one, keep the current vertical
				// position instead of jumping back.
				initialLoad = false;
			} else {
				// Later calls keep the vertical position and only reapply the stored scrollX.
				newScrollY = view.getScrollY();
				view.scrollTo(CHMApp.getRecentFile().scrollX, newScrollY);
			}
		}
	}
	

	public void findAndHighlight(String highlight){
		if ( highlight!=null ){
			try {
				// The find dialog is tried first; if it throws, findAll and findNext highlight
				// matches and a toast reports the count.
				WebViewCompat.showFindDialog(webView, highlight, false);
			} catch (Exception e) {
				int results = webView.findAll(highlight);
				webView.findNext(true);
				Log.d("CHMViewer", "onPageFinished: findAll result="+results);
				WebViewCompat.setFindIsUp(webView, true);
				Toast.makeText(CHMViewerActivity.this, results+" found in this page.", Toast.LENGTH_SHORT).show();
			}
			pendingAnchor = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each handled key updates the WebView or window at once; unlisted keys fall to default.
		switch(PrefKey.valueOf(key)) {
		case keepScreenOn: applyKeepScreenOn(); break;
		case hideZoomButton: WebViewCompat.setBuiltInZoomControlsCompat(webView.getSettings(), !CHMPrefs.isHideZoomButton()); break;
		case useDesktopView: webView.getSettings().setUseWideViewPort(CHMPrefs.isUseDesktopView());break;
		case fullScreen:
			fullScreen = CHMPrefs.isFullScreen();
			webView.setFullscreen(fullScreen);
			break;
		case disableJavascript: webView.getSettings().setJavaScriptEnabled(!CHMPrefs.isDisableJavascript());break;
		case orientation:  setRequestedOrientation(CHMPrefs.getOrientation().orientationValue);break;
		case characterEncoding: webView.getSettings().setDefaultTextEncodingName(CHMPrefs.getCharacterEncoding()); break;
		default: break;
		}
		// Set for every key, so the next onRestart reloads the page.
		this.needsReload = true;
	}
	
	public double getScrollFraction() {
		int contentHeight = webView.getContentHeight();
		// Fraction of the content height scrolled past, e.g. 1250 of 5000 gives 0.25. A height of
		// 0 gives NaN or infinity, not an exception.
		return webView.getScrollY() / (double)contentHeight;
	}
}
