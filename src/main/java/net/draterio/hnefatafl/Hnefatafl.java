/*
 * Runs the board game screen. A full-screen CustomDrawView draws the board and takes touches, and
 * a second view of zero height serves as the anchor for the popup menu. The options menu and the
 * popup share one item list and one dispatcher, which passes reset, settings, state, undo and redo
 * on to the board view. Game progress is stored as the attributes of one "game" element in the
 * private file Settings.xml. It is written on every pause, read back on create, and replaced by a
 * blank record on reset.
 */
package net.draterio.hnefatafl;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import net.draterio.library.Instructions;
import net.draterio.library.WahActivity;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Hnefatafl extends WahActivity {
	
	/**
	 * If the screen reports a size class above large, the whole screenLayout field is set to
	 * large, not just its size bits. The super call then runs, and the saved value is put back
	 * straight after, so the change lasts only while the menu opens.
	 */
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();

	    // temporarily pretend the screen is at most "large" so the options menu opens
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	             > Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    int originalScreenLayout = config.screenLayout;
		    config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		    super.openOptionsMenu();
		    config.screenLayout = originalScreenLayout;
		} else {
		    super.openOptionsMenu();
		}
	
	}
	
	private CustomDrawView mMainView;
	/**
	 * Has zero height and is used only as the anchor for createPopupMenu.
	 */
	private CustomDrawView mMenuView;
	
	/**
	 * These are the menu item ids that applyMenuChoice switches on. MenuAbout is also the request
	 * code used to launch the instructions activity.
	 */
	private static final int MenuReset = 2;
	private static final int MenuAbout = 3;
	private static final int MenuSettings = 4;
	private static final int MenuState = 6;
	private static final int MenuUndo = 7;
	private static final int MenuRedo = 8;
	
	private static final int mAlertStyle = android.R.style.Theme_Material_Dialog_Alert;
	
	/**
	 * Because this is static, the instructions screen opens once per process rather than once per
	 * activity instance, so a recreated activity does not show it again.
	 */
	private static boolean sAlreadyShown = false;
	
	private static final String TAG = "hnefatafl";
	
	/**
	 * Both the options menu and the popup call this, so they show the same six items in the same
	 * order.
	 */
	@Override
	public void populateMenu(Menu menu){
		menu.add(0, MenuReset, 0, R.string.reset).setIcon(R.drawable.icon);
		menu.add(0, MenuAbout, 0, R.string.about).setIcon(R.drawable.icon);
		menu.add(0, MenuSettings, 0, R.string.settings).setIcon(R.drawable.icon);
		menu.add(0, MenuState, 0, R.string.state).setIcon(R.drawable.icon);
		menu.add(0, MenuUndo, 0, R.string.undo).setIcon(R.drawable.icon);
		menu.add(0, MenuRedo, 0, R.string.redo).setIcon(R.drawable.icon);
	}
	
    /**
     * Writes only element nodes and recurses into their children. Text, comment and other node
     * kinds are dropped, so only the tags and their attributes remain. For example, a childless
     * game element with dimensions 11 becomes <game dimensions="11"/> followed by a newline.
     */
    public static void xmlToString(Node node, StringBuilder sb){
    	
    	if (node.getNodeType() == Node.ELEMENT_NODE) {
    		
    		sb.append("<").append(node.getNodeName());
    		NamedNodeMap tAttributes = node.getAttributes();
    		if (tAttributes != null){
    			for (int tI = 0; tI < tAttributes.getLength(); ++tI){
        			sb.append(" ").append(tAttributes.item(tI).getNodeName()).append("=\"");
        			sb.append(tAttributes.item(tI).getNodeValue()).append("\"");
        		}
    		}
    		NodeList children = node.getChildNodes();
    		// An element with no children closes itself; any other element puts its children on
    		// separate lines between its opening and closing tags.
    		if ((children == null) || (children.getLength() == 0)){
    			sb.append("/>");
    		}
    		else{
        		sb.append(">\n");
				for (int tI = 0; tI < children.getLength(); ++tI){
					xmlToString(children.item(tI), sb);
				}
				sb.append("</").append(node.getNodeName()).append(">");
    		}
    		sb.append("\n");
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
	    return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public void createPopupMenu() {
		// Every click is reported as handled, even when applyMenuChoice does not recognise the id.
		PopupMenu popup = new PopupMenu(this, mMenuView);
		populateMenu(popup.getMenu());
		popup.setOnMenuItemClickListener((item) -> { 
			applyMenuChoice(item); 
			return true; 
		});
		popup.show();
	}
	
	/**
	 * Builds the same game element that onPause writes, but keeps only the current board
	 * dimensions. Moves are set to 0, solved to false, undo and redo to empty, and the state
	 * attribute is left out. If the parser cannot be set up, it logs the error and writes nothing.
	 */
	private void clearSettings(){
		
		Document lXmlSettings = null;		
		try {

        	DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        	
			lFactory.setNamespaceAware(true);
			
        	DocumentBuilder lBuilder = lFactory.newDocumentBuilder();
        	lXmlSettings = lBuilder.newDocument();
        	
        	Node lSettings = lXmlSettings.createElement("game");
       		lXmlSettings.appendChild(lSettings);
       	
        	NamedNodeMap lAttributes = lSettings.getAttributes();
        	
        	// Adding the attribute before setting its value works because setNamedItem attaches
        	// this same Attr node, so the value set afterwards ends up in the element.
        	Attr lItem = lXmlSettings.createAttribute("dimensions");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(String.valueOf(mMainView.getDimensions()));

        	lItem = lXmlSettings.createAttribute("moves");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue("0");
        	
        	lItem = lXmlSettings.createAttribute("solved");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue("false");
    		
        	lItem = lXmlSettings.createAttribute("undo");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue("");
        	
        	lItem = lXmlSettings.createAttribute("redo");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue("");
        	
		} catch (ParserConfigurationException | FactoryConfigurationError e) {
			Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
			return;
		}

       	writeSettings(lXmlSettings);
	}		
	
	@Override
	public void onPause(){
		// This runs every time the activity leaves the foreground, so a successful write stores
		// the game as it stood at its last pause.
		super.onPause();
		
		Document lXmlSettings = null;
		
        try {       	
        	DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
			lFactory.setNamespaceAware(true);
        	DocumentBuilder lBuilder = lFactory.newDocumentBuilder();
        	lXmlSettings = lBuilder.newDocument();

        	Node lSettings = lXmlSettings.createElement("game");
       		lXmlSettings.appendChild(lSettings);
       		
        	NamedNodeMap lAttributes = lSettings.getAttributes();        		

        	Attr lItem = lXmlSettings.createAttribute("dimensions");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(String.valueOf(mMainView.getDimensions()));

        	lItem = lXmlSettings.createAttribute("moves");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(String.valueOf(mMainView.getMoves()));
        	
        	lItem = lXmlSettings.createAttribute("solved");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(String.valueOf(mMainView.getSolved()));

        	String lState = mMainView.getState();
        	// State is the only attribute that may be left out. readSettings skips any attribute
        	// that is missing, so a null state here leaves the view's own state as it is on the
        	// next load.
        	if (lState != null){
        		lItem = lXmlSettings.createAttribute("state");
        		lAttributes.setNamedItem(lItem);
        		lItem.setNodeValue(lState);
        	}
        	
        	
        	// getStack(true) returns the undo history and getStack(false) the redo history;
        	// readSettings passes the same flags to setStack.
        	lItem = lXmlSettings.createAttribute("undo");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(mMainView.getStack(true));
        	
        	lItem = lXmlSettings.createAttribute("redo");
        	lAttributes.setNamedItem(lItem);
        	lItem.setNodeValue(mMainView.getStack(false));
        	
        } catch (ParserConfigurationException | FactoryConfigurationError e) {
			Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
			return;
		} 
		
       	writeSettings(lXmlSettings);
       	
	}
	
	/**
	 * Overwrites Settings.xml in app-private storage with an XML declaration followed by the
	 * serialized root element. An IOException is only logged.
	 */
	private void writeSettings(Document axSettings){
		try {
  			Element lRoot = axSettings.getDocumentElement();
    		
    		FileOutputStream lOut = openFileOutput("Settings.xml", MODE_PRIVATE);
    		BufferedWriter lBuffOut = new BufferedWriter(new OutputStreamWriter(lOut));     		
    		StringBuilder lSb = new StringBuilder();
    		lSb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
    		xmlToString(lRoot, lSb);
    		lBuffOut.write(lSb.toString());
    		lBuffOut.flush();
    		lBuffOut.close();
    		lOut.close();
		} catch (IOException e) {
			Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This short-circuits, so the superclass handler runs only for ids that applyMenuChoice
		// does not claim.
		return  applyMenuChoice(item) ||
				super.onOptionsItemSelected(item);
	}

	@Override
	public boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		// Reset restarts and redraws the board, then overwrites the saved file so the old game is
		// not loaded again at the next start.
		case MenuReset:
			mMainView.start();
			mMainView.invalidate();
			clearSettings();
			return true;
		case MenuAbout:
			startActivityForResult(new Intent(this, Instructions.class), MenuAbout);
			return true;
		case MenuSettings:
			mMainView.settings();
			return true;
		case MenuState:
			mMainView.gameState();
			return true;
		case MenuUndo:
			mMainView.undo();
			return true;
		case MenuRedo:
			mMainView.redo();
			return true;			
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The order matters here. The board view must exist before readSettings pushes saved
		// values into it, and the menu view is added to the same window after the content view.
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Material_Light);
		mMainView = new CustomDrawView(this);
		setContentView(mMainView);
		
	    setFullScreen();
	    
	    mMenuView = new CustomDrawView(this);
	    addContentView(mMenuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));
		
		readSettings();
		
		// Every touch passes its action and position to the board, and performClick runs only on
		// ACTION_DOWN. Returning true consumes the gesture, so the move and up events keep
		// arriving.
		mMainView.setOnTouchListener((view, event) -> {
			Point	lPosition = new Point((int) event.getX(), (int) event.getY());
			mMainView.touchedAt(event.getAction(), lPosition);
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				mMainView.performClick();
			}
			
			return true;
		});

		// launch activity on startup to display instructions

		if (! sAlreadyShown){
			sAlreadyShown = true;
			startActivityForResult(new Intent(this, Instructions.class), MenuAbout);
		}
    	
		handleRoundedCorners(mMainView);
		
	}
	
	@Override
	protected AlertDialog.Builder getAlert(){
		return getAlert(mAlertStyle);
	}	
	
	/**
	 * A missing file, a parse error, a bad number or a parser setup failure is logged and ends the
	 * load. The attributes are applied in a fixed order: dimensions, moves, solved, state, undo,
	 * redo. If moves fails to parse, for example, dimensions has already been applied and the rest
	 * are not.
	 */
	private void readSettings(){
		
		Document lXmlSettings = null;
		
        try {
        	
        	DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        	
			lFactory.setNamespaceAware(true);
			
        	DocumentBuilder lBuilder = lFactory.newDocumentBuilder();

			try {
				
				// On the first run no file exists yet, so this throws and the load ends with the
				// view left in its default state.
				lXmlSettings = lBuilder.parse(openFileInput("Settings.xml"));
				
			} catch (SAXException | IOException e) {
				Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
				return;
			}
			
			if (lXmlSettings == null){
				return;
			}
			
        	// Takes the first game element; writeSettings always makes that element the root.
        	Node lSettings = lXmlSettings.getElementsByTagName("game").item(0);

        	Node lItem = lSettings.getAttributes().getNamedItem("dimensions");
    		if (lItem != null){
    			// Dimensions are applied before the state and the stacks, so the board size is set
    			// before anything that depends on it is loaded.
    			mMainView.setDimensions(Integer.parseInt(lItem.getNodeValue()));
    		}
        	    		
        	lItem = lSettings.getAttributes().getNamedItem("moves");
    		if (lItem != null){
    			mMainView.setMoves(Integer.parseInt(lItem.getNodeValue()));
    		}
        	
        	lItem = lSettings.getAttributes().getNamedItem("solved");
    		if (lItem != null){
    			mMainView.setSolved(Boolean.parseBoolean(lItem.getNodeValue()));
    		}        	
        	
        	lItem = lSettings.getAttributes().getNamedItem("state");
    		if (lItem != null){
    			mMainView.setState(lItem.getNodeValue());
    		}
    		
    		lItem = lSettings.getAttributes().getNamedItem("undo");
    		if (lItem != null){
    			mMainView.setStack(lItem.getNodeValue(), true);
    		}
    		
    		lItem = lSettings.getAttributes().getNamedItem("redo");
    		if (lItem != null){
    			mMainView.setStack(lItem.getNodeValue(), false);
    		}            	

        } catch (NumberFormatException | ParserConfigurationException | FactoryConfigurationError e) {
			Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
		}	
	}

}
