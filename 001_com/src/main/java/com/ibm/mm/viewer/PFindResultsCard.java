package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class represents a card (panel) used in a find panel which shows
 * the result of a find operation.
 *
 */
public class PFindResultsCard extends JPanel
  implements TreeSelectionListener, CMBGenericDocStateChangedListener
{

  private JTree tree;

  private JScrollPane treeView;

  private JButton nextButton = null;

  private JButton prevButton = null;

  private CMBGenericDocViewer viewer = null;

  private java.util.ArrayList<CMBDocument> docHits = null;

  private Pattern pattern = null;

  private int[] pageNumbers = null;

  DefaultMutableTreeNode top;

  protected DefaultTreeModel treeModel;

  private static int PROGRESS_MIN = 0;

  private ComponentOrientation compOri = null;

  private Color viewSelected = null;

  ResultsCardFocusTraversalPolicy focusPolicy = new ResultsCardFocusTraversalPolicy();

  /**
   * Constructor
   * @param viewer the generic document viewer
   * @param document the document on which the search will occur
   * @param pageNumbers the list of pages on which the search will occur
   * @param pattern the regular expression
   */
  public PFindResultsCard(CMBGenericDocViewer viewer, CMBDocument document,
      int[] pageNumbers, Pattern pattern)
  {
    super(new BorderLayout());
    this.viewer = viewer;
    this.pattern = pattern;
    this.pageNumbers = pageNumbers;
    docHits = new java.util.ArrayList<CMBDocument>();
    initialize();
    // A document that already has OCR or text is searched page by page immediately. Otherwise only
    // pages lacking OCR letters are queued, and results follow as OCR completes.
    if (document.isOCRValid() || document.isTextValid())
      getDocHits(document, pageNumbers);
    else
      getPageHits(document, pageNumbers);
  }
  
  /**
   * For do match
   * @param viewer the generic document viewer
   * @param pattern the regular expression
   * @param document the document to search for the regular expression
   */
  public PFindResultsCard(CMBGenericDocViewer viewer, Pattern pattern, CMBDocument document)
  {
    super(new BorderLayout());
    this.viewer = viewer;
    this.pattern = pattern;
    docHits = new java.util.ArrayList<CMBDocument>();
    String methodName = "PFindResultsCard";
    initialize();
    // A document with neither OCR nor text is queued as a whole (null page list). Its progress bar
    // spans every page. If the page count cannot be read, the bar's maximum stays 0.
    if (!document.isOCRValid() && !document.isTextValid()){
        POCRQueueItem item = new POCRQueueItem(viewer,document,null);
        viewer.ocrQueue.put(item);
        int pageCount = 0;
        try
        {
          pageCount = document.getPageCount();
        }
        catch (IOException e)
        {
          ViewerLogger.logError(this,methodName, e);
        }
        DocOCRProgressBar progressBar = createProgressBar(pageCount);
        DefaultMutableTreeNode docnode = new DefaultMutableTreeNode(new DocTreeObject(document, progressBar));
        treeModel.insertNodeInto(docnode, top, top.getChildCount());
        treeModel.reload(top);
      }
      else
        getDocHits(document);
  }
  
  /**
   * For do match
   * @param viewer the generic document viewer
   * @param pattern the regular expression
   * @param docList the list of documents to search for the regular expression
   */
  public PFindResultsCard(CMBGenericDocViewer viewer, Pattern pattern, java.util.ArrayList<CMBDocument> docList)
  {
    super(new BorderLayout());
    this.viewer = viewer;
    this.pattern = pattern;
    docHits = new java.util.ArrayList<CMBDocument>();
    String methodName = "PFindResultsCard";
    initialize();
    // Each document is handled on its own, so one list may mix queued documents showing progress
    // bars with documents searched at once. A null or empty list leaves the tree empty.
    if (docList != null && docList.size()>0){
      for(CMBDocument document:docList)
      {
        if (!document.isOCRValid() && !document.isTextValid()){
          POCRQueueItem item = new POCRQueueItem(viewer,document,null);
          viewer.ocrQueue.put(item);
          int pageCount = 0;
          try
          {
            pageCount = document.getPageCount();
          }
          catch (IOException e)
          {
            ViewerLogger.logError(this,methodName, e);
          }
          DocOCRProgressBar progressBar = createProgressBar(pageCount);
          DefaultMutableTreeNode docnode = new DefaultMutableTreeNode(new DocTreeObject(document, progressBar));
          treeModel.insertNodeInto(docnode, top, top.getChildCount());
          treeModel.reload(top);
        }
        else{
          getDocHits(document);
        }
      }
    }
    
  }

  /**
   * Setup UI
   */
  private void initialize()
  {
    String msg = PViewerUtilities.getMessage(
        "findPanel.results.title", new Object[] { pattern.pattern() });
    JLabel titleLabel = new JLabel(msg);
    add(titleLabel, BorderLayout.PAGE_START);

    JPanel p = new JPanel();
    p.setLayout(new FlowLayout(FlowLayout.LEADING));

    tree = new JTree();
    tree.addTreeExpansionListener(new TreeExpansionListener(){

      public void treeCollapsed(TreeExpansionEvent arg0) {
        TreePath path = arg0.getPath();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // Only document nodes have children, so only they can be expanded or collapsed. The cast
        // to DocTreeObject relies on that.
        DocTreeObject docObject = (DocTreeObject) node.getUserObject();
        docObject.isExpanded =false;
      }

      public void treeExpanded(TreeExpansionEvent arg0) {
        TreePath path = arg0.getPath();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        DocTreeObject docObject = (DocTreeObject) node.getUserObject();
        docObject.isExpanded =true;
      }
    });
    
    // remove the tree's ctrl-c, ctrl-x and ctrl-v actions
    InputMap iMap = tree.getInputMap();
    ActionMap aMap = tree.getActionMap();
    // The copy, cut and paste bindings are removed from the parent action map, where the tree's UI
    // installs them. The tree's own map therefore no longer resolves these keystrokes.
    ActionMap uiAMap = aMap.getParent();
    uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl C")));
    uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl X")));
    uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl V")));
    
    titleLabel.setLabelFor(tree);
    tree.setName("PMatchResultsTree");
    tree.setRootVisible(false);
    tree.getSelectionModel()
        .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    top = new DefaultMutableTreeNode("Root");
    treeModel = new DefaultTreeModel(top);
    treeModel.addTreeModelListener(new TreeModelListener(){

      public void treeNodesChanged(TreeModelEvent arg0) {
      }

      public void treeNodesInserted(TreeModelEvent arg0) {
        try{
          TreePath path = arg0.getTreePath();
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
          DocTreeObject docObject = (DocTreeObject) node.getUserObject();
          // Only page insertions under a document node reach this check: the event path is then
          // the document node, and its recorded state is reapplied so that adding or reloading
          // pages does not undo the user's expand or collapse. For insertions under the root the
          // user object is the "Root" string, so the cast throws and the catch below ignores it.
          if (!(tree.isExpanded(path) == docObject.isExpanded)){
            expandNode(node,docObject.isExpanded);
          }          
        } catch (Exception ex){
          //ignore
        }
      }

      public void treeNodesRemoved(TreeModelEvent arg0) {
      }

      public void treeStructureChanged(TreeModelEvent arg0) {
      }});
    tree.setModel(treeModel);
    tree.setEditable(false);
    tree.setShowsRootHandles(true);
    
    IndicatorTreeCellRenderer renderer = new IndicatorTreeCellRenderer();
    renderer.setOpenIcon(null);
    renderer.setClosedIcon(null);
    renderer.setLeafIcon(null);
    tree.setCellRenderer(renderer);
    
    tree.addTreeSelectionListener(this);

    if (docHits != null && docHits.size() > 0)
    {
      for (CMBDocument doc : docHits)
        addDocHit(doc);
    }

    treeView = new JScrollPane(tree)
    {
      public Dimension getPreferredSize()
      {
        // A fixed preferred size keeps the card from growing with the number of results; the
        // scroll pane handles any overflow.
        return new Dimension(450, 150);
      }
    };
    treeView.getVerticalScrollBar().setFocusable(false);
    treeView.getHorizontalScrollBar().setFocusable(false);
    treeView.getViewport().setFocusable(false);
    
    //set the focus highlight
    tree.addFocusListener(new FocusListener(){
      public void focusGained(FocusEvent event)
      {
        // Temporary focus changes are ignored so that the highlight border does not flicker, for
        // example when a popup briefly takes focus.
        if (!event.isTemporary() && tree != null)
        {
          tree.setBorder(BorderFactory.createLineBorder(getViewSelected(), 3));
        }  
      }
      
      public void focusLost(FocusEvent event)
      {
        if (!event.isTemporary() && tree != null)
        {
          tree.setBorder(BorderFactory.createEmptyBorder());
        }  
      }
      
    });


    p.add(treeView);
    p.add(makeButtonPanel());
    add(p, BorderLayout.CENTER);

    viewer.addDocStateChangedListener(this);
    applyComponentOrientation(getCompOri());
  }

  private void expandNode(DefaultMutableTreeNode docnode,  boolean expand) {
    TreePath path = new TreePath(treeModel.getPathToRoot(docnode));
    if (expand)
      tree.expandPath(path);
    else{
      tree.collapsePath(path);
    }
  }

  public ComponentOrientation getCompOri() 
  {
    // The orientation is computed once from the viewer settings and then reused for the whole
    // card.
    if (compOri == null)
    {
      boolean ltr = PViewerUtilities.isLeftToRight();
      compOri = ComponentOrientation.LEFT_TO_RIGHT;
      if (ltr == false)
        compOri = ComponentOrientation.RIGHT_TO_LEFT;
    } 
    return compOri;
  }
  
  
  private Color getViewSelected()
  {
    if (viewSelected == null)
    {
      // The colour is read and decoded once and then cached. Color.decode throws
      // NumberFormatException if the property is not a valid number string.
      String s = PViewerUtilities.getColorProperty("View.selected.color", viewer.getConfigProperties(),
          SystemColor.controlShadow);
      viewSelected = Color.decode(s);
    } 
    return this.viewSelected;
  }
  
  private JPanel makeButtonPanel()
  {
    JPanel p1 = new JPanel();
    p1.setLayout(new FlowLayout(FlowLayout.LEADING));
    
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(0, 1, 5, 5));
    panel.add(getPrevButton());
    panel.add(getNextButton());

    p1.add(panel);
    return p1;
  }

  private void setButtonStates()
  {
    // if there are matches, set the nextButton and prevButton to enable.
    if (tree.getRowCount() > 0)
    {
      // While any document is waiting for OCR, both buttons stay disabled. Their state is
      // recomputed on every doc-state event, so they re-enable when OCR finishes.
      if(  viewer.ocrQueue.hasDocumentsOCR())
      {
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
      }
      else{
        nextButton.setEnabled(canNextMatch());
        prevButton.setEnabled(canPrevMatch());
      }
    }
    else
    {
      // no matches, so disable the next and prev buttons.
      nextButton.setEnabled(false);
      prevButton.setEnabled(false);
    }
  }

  /**
   * @return the Next button
   */
  public JButton getNextButton()
  {
    if (nextButton == null)
    {
      nextButton = new JButton(PViewerUtilities
          .getMessage("findPanel.button.NextMatch"));
      nextButton.setMnemonic(PViewerUtilities.getMessage(
          "findPanel.button.NextMatch.mnemonic").charAt(0));
      nextButton.setEnabled(false);
      nextButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The viewer is switched to mode 111 before navigating, unless it is already in that
          // mode.
          if (viewer.getCurrentMode() != 111)
            viewer.setCurrentMode(111);
          nextMatchAction();
        }
      });
    }
    return nextButton;
  }

  private boolean canNextMatch()
  {
    if (tree.getSelectionModel().getSelectionPath() == null)
    {
      // Nothing is selected in the tree.
      return false;
    }

    // This method is reached only when setButtonStates has seen a non-empty tree, so the root has
    // children and getLastDocNodeWithHit does not index below zero.
    DefaultMutableTreeNode docNode = getLastDocNodeWithHit();
    if (docNode == null)
    {
      return false;
    }
    // Order is decided by the position of document nodes under the root. A selected document after
    // the last document with hits can never move forward.
    int docNodeIndex = tree.getModel().getIndexOfChild(docNode.getParent(), docNode);
    DocTreeObject currDocTreeObject = (DocTreeObject) docNode.getUserObject();
    CMBDocument doc = currDocTreeObject.doc;
    
    DefaultMutableTreeNode selDocNode = getDocNodeFor(viewer.getSelectedDocument());
    if (selDocNode == null)
    {
      return false;
    }
    int selDocNodeIndex = tree.getModel().getIndexOfChild(selDocNode.getParent(), selDocNode);
    if (selDocNodeIndex > docNodeIndex)
    { 
      return false;
    } 
    else if (selDocNodeIndex < docNodeIndex)
    {
      return true;
    } 
    else
    {
      // docNode comes from getLastDocNodeWithHit, so it has at least one page child and
      // getLastPageNode can index its last child.
      DefaultMutableTreeNode pageNode = getLastPageNode(docNode);
      if (pageNode == null)
      {
        return false;
      }
      PageTreeObject pageTreeObject = (PageTreeObject) pageNode.getUserObject();
      CMBPage page = pageTreeObject.page;

      int pagenumber = viewer.getViewer(doc).getDocModel().getCurrentPageNumber();   
      if (pagenumber < page.getPageNumber())
      {
        return true;
      } 
      else if (pagenumber > page.getPageNumber())
      {
        return false;
      }
      // On the same page as the last hit, forward navigation is possible only while unvisited hits
      // remain. With 3 matches, hitIndex 1 gives 1+1 < 3, so Next stays enabled; hitIndex 2 gives
      // 3 >= 3, so it is disabled.
      if (page.hitIndex+1 >= page.matchResults.size())
      {
        return false;
      }
      return true;
    }
  }

  private boolean canPrevMatch()
  {
    if (tree.getSelectionModel().getSelectionPath() == null)
    {
      // Nothing is selected in the tree.
      return false;
    }

    DefaultMutableTreeNode docNode = getFirstDocNodeWithHit();
    if (docNode == null)
    {
      return false;
    }
    int docNodeIndex = tree.getModel().getIndexOfChild(docNode.getParent(), docNode);
    DocTreeObject currDocTreeObject = (DocTreeObject) docNode.getUserObject();
    CMBDocument doc = currDocTreeObject.doc;
    DefaultMutableTreeNode selDocNode = getDocNodeFor(viewer.getSelectedDocument());
    if (selDocNode == null)
    {
      return false;
    }
    int selDocNodeIndex = tree.getModel().getIndexOfChild(selDocNode.getParent(), selDocNode);
    if (selDocNodeIndex < docNodeIndex)
    {
      // selected document node is before the first document node with hits.
      return false;
    } 
    else if (selDocNodeIndex > docNodeIndex)
    {
      // select document node is after the current document node.
      return true;
    } 
    else
    {
      DefaultMutableTreeNode pageNode = getFirstPageNode(docNode);
      if (pageNode == null)
      {
        return false;
      }
      PageTreeObject pageTreeObject = (PageTreeObject) pageNode.getUserObject();
      CMBPage page = pageTreeObject.page;

      int pagenumber = viewer.getViewer(doc).getDocModel()
          .getCurrentPageNumber();
      if (pagenumber > page.getPageNumber())
      {
        return true;
      } 
      else if (pagenumber < page.getPageNumber())
      {
        return false;
      } 
      // The first hit on the first page has hitIndex 0, so backward navigation within that page is
      // possible only from index 1 upward.
      if (page.hitIndex > 0)
      {
        return true;
      }
      return false;
    }
  }

  private void nextMatchAction()
  {
    DefaultMutableTreeNode currDocNode = getCurrentDocNode();
    CMBDocument document = viewer.getSelectedDocument();

    int pagenumber = viewer.getCurrentPageNumber();
    // The viewer takes a match-case flag rather than pattern flags. Case is matched exactly unless
    // the pattern was compiled with CASE_INSENSITIVE.
    boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
    boolean hitFound = false;
    // The loop keeps trying the current page, then moves to the next document node and retries
    // from page 1. It stops at the first hit or after the last document node. Selecting the node
    // fires valueChanged, which activates that document in the viewer.
    do
    {
      hitFound = viewer.findOnPage(document, pagenumber, pattern.pattern(),
          matchCase, false, false);
      if (!hitFound)
      {
        // no hit found for this page so move to next doc node
        currDocNode = getNextDocNode(currDocNode);
        if (currDocNode != null)
        {
          DocTreeObject currDocTreeObject = (DocTreeObject) currDocNode.getUserObject();
          document = currDocTreeObject.doc;

          TreePath path = new TreePath(currDocNode.getPath());
          tree.getSelectionModel().setSelectionPath(path); // should trigger
          // valueChanged()

          // start at first page.
          pagenumber = 1;
          try
          {
            CMBPage page = document.getPage(pagenumber);
            // A hitIndex of -1 makes the viewer's forward find start at the page's first match.
            page.hitIndex = -1;  //set to -1 so that the find will start a 0.
          }
          catch (IndexOutOfBoundsException e)
          {
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    while ((!hitFound) && (currDocNode != null));
  }
  
  private void prevMatchAction()
  {
    DefaultMutableTreeNode currDocNode = getCurrentDocNode();

    CMBDocument document = viewer.getSelectedDocument();

    int pagenumber = viewer.getCurrentPageNumber();
    boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
    boolean hitFound = false;
    do
    {
      hitFound = viewer.findOnPage(document, pagenumber, pattern.pattern(),
          matchCase, true, false);
      if (!hitFound)
      {
        // no hit found for this page so move to prev doc node
        currDocNode = getPrevDocNode(currDocNode);
        if (currDocNode != null)
        {
          DocTreeObject currDocTreeObject = (DocTreeObject) currDocNode.getUserObject();
          document = currDocTreeObject.doc;

          // trigger valueChanged
          TreePath path = new TreePath(currDocNode.getPath());
          tree.getSelectionModel().setSelectionPath(path);

          // start at last page
          try
          {
            // Backward search restarts on the last page of the previous document.
            // Integer.MAX_VALUE places the start past every match, so the previous hit found is
            // the page's last one.
            pagenumber = document.getPageCount();
            CMBPage page = document.getPage(pagenumber);
            page.hitIndex = Integer.MAX_VALUE;  //set to max value so that the search will be for prev from that index.
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    while ((!hitFound) && (currDocNode != null));
  }

  /**
   * @return the Prev button
   */
  public JButton getPrevButton()
  {
    if (prevButton == null)
    {
      prevButton = new JButton(PViewerUtilities
          .getMessage("findPanel.button.PrevMatch"));
      prevButton.setMnemonic(PViewerUtilities.getMessage(
          "findPanel.button.PrevMatch.mnemonic").charAt(0));
      prevButton.setEnabled(false);
      prevButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (viewer.getCurrentMode() != 111)
            viewer.setCurrentMode(111);
          prevMatchAction();
        }
      });
    }
    return prevButton;
  }
  
  /**
   * Start hit search for specific document
   * @param doc the document to be searched
   * @param pageNumbers the list of pages on which the regular expression search will occur
   */
  public void getPageHits(CMBDocument doc, int[] pageNumbers)
  {
    String methodName ="getPageHits";
    ViewerLogger.logEntry(this, methodName);
    // pages without ocr are added to the ocr queue,
    // pages with ocr are matched.
    int countPagesWithOcr =0;
    // Each page without OCR letters is queued as its own item, so progress is reported per page. A
    // page whose lookup throws is skipped and the loop continues.
    for (int i =0; i<pageNumbers.length; i++){
      try {
        CMBPage page = doc.getPage(pageNumbers[i]);
        if (page.getLetters()!=null)
          countPagesWithOcr++;
        else{
          ViewerLogger.logDebug(this, methodName, "put page number: "+pageNumbers[i] +" on the ocr queue");
           POCRQueueItem item = new POCRQueueItem(viewer,doc,new int[]{pageNumbers[i]});
          viewer.ocrQueue.put(item);
        }        
      } catch (Exception e){
        // not queued, so it is left out of the progress bar's count
        countPagesWithOcr++;
      }
     
    }

    DefaultMutableTreeNode docnode = getDocNodeFor(doc);
    if (docnode == null)
    {      
      // The bar's maximum is the number of pages still waiting for OCR. For example, 5 requested
      // pages with 2 already recognised give a bar from 0 to 3.
      int pageCountForOcr = pageNumbers.length - countPagesWithOcr;
      DocOCRProgressBar progressBar = null;
      if (pageCountForOcr >0)
       progressBar = createProgressBar(pageCountForOcr);
      docnode = new DefaultMutableTreeNode(new DocTreeObject(doc, progressBar));
      treeModel.insertNodeInto(docnode, top, top.getChildCount());
      treeModel.nodeChanged(docnode);
      // With no pages waiting, the hits can be gathered immediately. Otherwise they are gathered
      // by DocTreeObject when its progress bar fills.
      if (progressBar == null){
        if (pageNumbers != null)
            getDocHits(doc, pageNumbers);
        setButtonStates();
      }
    }
    else
    {
      DocTreeObject docTreeObject = (DocTreeObject) docnode.getUserObject();
      int pageCountForOcr = pageNumbers.length - countPagesWithOcr;
      DocOCRProgressBar progressBar = null;
      if (pageCountForOcr >0)
       progressBar = createProgressBar(pageCountForOcr);
      // Passing null here clears the in-progress state of the existing node. Passing a bar puts
      // the node back into progress display.
      docTreeObject.setProgressBar(progressBar);
      if (progressBar == null){
        if (pageNumbers != null)
            getDocHits(doc, pageNumbers);
        setButtonStates();
      }
      treeModel.nodeChanged(docnode);
    }
    ViewerLogger.logExit(this, methodName);
  }

  /**
   * Add a hit to the result tree
   * @param doc the document that has been found to contain the regular expression
   */
  void addDocHit(CMBDocument doc)
  {
    String methodName = "addDocHit";
    ViewerLogger.logEntry(this, methodName);
    DefaultMutableTreeNode docnode = getDocNodeFor(doc);
    if (docnode == null)
    {
      ViewerLogger.logDebug(this, methodName, "create doc node");
      docnode = new DefaultMutableTreeNode(new DocTreeObject(doc, null));
      treeModel.insertNodeInto(docnode, top, top.getChildCount());
      treeModel.nodeChanged(top);
    }
    else
    {


      // An existing document node is rebuilt from scratch, so a repeated search never leaves stale
      // page nodes beside new ones.
      docnode.removeAllChildren();
      treeModel.reload(docnode);
    }


    try {
      for (int i = 1; i <= doc.getPageCount(); i++) {
        CMBPage page = doc.getPage(i);

        // A page is listed only if its stored results came from this card's pattern, with the same
        // text and flags. Results left on the page by a different search are not shown.
        if (page.matchResults != null &&
            page.matchResults.size() > 0 &&
            page.findPattern != null &&
            page.findPattern.pattern().equals(pattern.pattern()) &&
            page.findPattern.flags() == pattern.flags()) {
          ViewerLogger.logDebug(this, methodName, "create page tree object for page: "+ page.getPageNumber());

          PageTreeObject pageTreeObject =
            new PageTreeObject(page);
          DefaultMutableTreeNode hitnode =
            new DefaultMutableTreeNode(pageTreeObject);
          treeModel.insertNodeInto(hitnode, docnode, docnode.getChildCount());
          treeModel.nodeChanged(docnode);
        }
      }
      // docHits holds each document once, however often its hits are refreshed.
      if (!docHits.contains(doc))
        docHits.add(doc);
    }
    catch (Exception e)
    {
      // ignore - Generic exception thrown.
    }
  }

  /**
   * Handle a tree selection change
   * @param e the tree selection event
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
        .getLastSelectedPathComponent();
    if (node == null)
    {
      // nothing is selected, so lets disable the Next and Prev buttons.
      setButtonStates();
      return;
    }
    if (node.getUserObject() instanceof DocTreeObject)
    {
      DocTreeObject docNode = (DocTreeObject) node.getUserObject();
      CMBDocument doc = docNode.doc;

      if (viewer.getSelectedDocument() != doc)
      { // trigger the selection code for document.
        viewer.activateDocument(doc);
      }
      
      int pagenumber = viewer.getViewer(doc).getDocModel().getCurrentPageNumber();
      for (int i = 0; i < node.getChildCount(); i++)
      {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node
            .getChildAt(i);
        PageTreeObject pageNode = (PageTreeObject) child.getUserObject();
        if (pageNode.page.getPageNumber() == pagenumber)
        {
        }
      }
    }

    if (node.getUserObject() instanceof PageTreeObject)
    {
      PageTreeObject pageNode = (PageTreeObject) node.getUserObject();
      CMBPage page = pageNode.page;

      TreePath path = new TreePath(node.getPath());
      if (tree.getSelectionModel().getSelectionPath() != path)
      {
        tree.getSelectionModel().setSelectionPath(path);
        tree.scrollPathToVisible(path);
      }
      // The listener is detached while activating the document. Activation raises a doc-selected
      // event, DocTreeObject reselects the document node in response, and that would re-enter this
      // method.
      if (viewer.getSelectedDocument() != page.getDocument())
      {
        // need to disable the tree listener to prevent a loop of doc selected
        // events.
        tree.removeTreeSelectionListener(this);
        viewer.activateDocument(page.getDocument());
        tree.addTreeSelectionListener(this);
      }

      viewer.setCurrentPageNumber(page.getPageNumber());
      
      // A hitIndex above the match count is the Integer.MAX_VALUE marker set by prevMatchAction.
      // It is reset to -1 here so that the next block starts from the page's first hit.
      if (page.hitIndex > page.matchResults.size())
        page.hitIndex = -1;
      
      // A negative hitIndex means no hit on this page has been visited yet, so the first match is
      // located with the normal forward search.
      if (page.hitIndex < 0){
        nextMatchAction();
      }
      else
      {
        MatchResult result = page.matchResults.get(page.hitIndex);
        // MatchResult.end() is exclusive. A match over characters 4..7 has end() == 8, so the last
        // letter to bound is end()-1 == 7.
        Polygon selectedPolygon = page.getLetters().getPolygonBounds(result.start(),
            result.end()-1);

        PPageModel pageModel = ((PPageModel) viewer.getSelectedModel());
        Polygon scaledPolygon = pageModel.getScaledPolygon(selectedPolygon);

        try
        {
          viewer.moveCurrentViewRectangle(scaledPolygon.getBounds().x, 
              scaledPolygon.getBounds().y);
        }
        catch (UnsupportedOperationException e1)
        {
        }
        pageModel.fireDocStateChangedEvent(21);
      }
      // need to update buttons.

    }
    setButtonStates();
  }


  /**
   * Run hit search for specific document
   * @param document the document to be searched
   */
  void getDocHits(CMBDocument document)
  {
    String methodName = "getDocHits";
    boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
    try
    {
      viewer.findAll(document, pattern.pattern(), matchCase);
      addDocHit(document);
    }
    catch (Exception e)
    {
      ViewerLogger.logError(this, methodName, e);
    }
  }

  /**
   * Run hit search for specific document
   * @param document the document to be searched
   * @param pageNumbers the pages to be searched
   */
  void getDocHits(CMBDocument document, int[] pageNumbers)
  {
    ViewerLogger.logDebug(this, "getDocHits", "pageNumbers.length: " + pageNumbers.length);
    boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
    for (int i = 0; i < pageNumbers.length; i++)
      viewer.findAllOnPage(document, pageNumbers[i], pattern.pattern(),
          matchCase);
    addDocHit(document);
  }

  public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
  {
    setButtonStates();
    // disable next and prev if there is an ocr in progress
  }

  /**
   * Free all resources held by this class and unhook from events.
   */
  void dispose()
  {
    // Each DocTreeObject registered itself with the viewer when it was created, so each must be
    // unhooked here along with the card. The tree fields are nulled, so the card must not be used
    // after dispose.
    viewer.removeDocStateChangedListener(this);
    for (int i = 0; i < top.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) top.getChildAt(i);
      DocTreeObject docTreeObject = (DocTreeObject) child.getUserObject();
      viewer.removeDocStateChangedListener(docTreeObject);
      viewer.removeDocSelectedListener(docTreeObject);
      // Stored find results are cleared so that later searches do not pick up this card's matches.
      docTreeObject.doc.clearFind();
    }

    tree = null;
    top = null;
    treeModel = null;
  }

  /**
   * Redraw details for the specific page on the document.
   * @param document the document that contains the page
   * @param pageNumber which page to refresh
   */
  void refreshForPage(CMBDocument document, int pageNumber)
  {
    try
    {
      CMBPage page = document.getPage(pageNumber);
      boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
      page.find(pattern.pattern(), matchCase);
      ViewerLogger.logDebug(this, "refreshForPage", "pageNumber: "+pageNumber);
      getDocHits(document, new int[] { pageNumber });
    }
    catch (IndexOutOfBoundsException e)
    {
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Determines if the page is one of the pages searched for during the search.
   * @param pageNumber the page number to check
   * @return if the page is one of the searched pages
   */
  boolean includes(int pageNumber)
  {
    // pageNumbers is set only by the constructor that takes a page list. Cards built for a single
    // document or a document list leave it null.
    for (int i = 0; i < pageNumbers.length; i++)
    {
      if (pageNumbers[i] == pageNumber)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Return the document for the specific document node
   * @param docNode the parent document node
   */
  CMBDocument getDocFor(DefaultMutableTreeNode docNode)
  {
    if (docNode == null)
    {
      return null;
    }
    DocTreeObject docObject = (DocTreeObject) docNode.getUserObject();
    return docObject.doc;
  }

  /**
   * Find and return the document node for the document specified
   * @param doc the reference document
   * @return the matching document node
   */
  DefaultMutableTreeNode getDocNodeFor(CMBDocument doc)
  {
    DefaultMutableTreeNode docNode = null;
    for (int i = 0; i < top.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) top.getChildAt(i);
      DocTreeObject docTreeObject = (DocTreeObject) child.getUserObject();
      // Matching uses equals(). If a document appeared twice, the later node would win. The result
      // is null when the document has no node.
      if (docTreeObject.doc.equals(doc))
      {
        docNode = child;
      }
    }
    return docNode;
  }

  /**
   * Find and return the page node for the page number specified
   * @param docNode the parent document node
   * @param pagenumber which page we're looking for
   * @return the matching page node
   */
  DefaultMutableTreeNode getPageNodeFor(DefaultMutableTreeNode docNode,
      int pagenumber)
  {
    DefaultMutableTreeNode pageNode = null;
    for (int i = 0; i < docNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) docNode
          .getChildAt(i);
      PageTreeObject pageTreeObject = (PageTreeObject) child.getUserObject();
      if (pageTreeObject.page.getPageNumber() == pagenumber)
      {
        pageNode = child;
      }
    }
    return pageNode;
  }

  /**
   * @return the current selected document node
   */
  DefaultMutableTreeNode getCurrentDocNode()
  {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
        .getLastSelectedPathComponent();
    if (node == null)
    {
      return null;
    }
    if (node.getUserObject() instanceof DocTreeObject)
    {
      return node;
    }

    if (node.getUserObject() instanceof PageTreeObject)
    {
      return (DefaultMutableTreeNode) node.getParent();
    }
    return null;
  }

  /**
   * @return the first document node on the results tree that has page hits
   */
  DefaultMutableTreeNode getFirstDocNodeWithHit()
  {
    // find the first node that has hits.
    DefaultMutableTreeNode docNode = (DefaultMutableTreeNode) top
        .getChildAt(0);
    boolean hitFound = false;
    do
    {
      if (docNode.getChildCount() > 0)
      {
        hitFound = true;
      }
      if (!hitFound)
      {
        docNode = getNextDocNode(docNode);
      }
    }
    while (!hitFound && docNode != null);
    return docNode;
  }

  /**
   * @return the last document node on the results tree that has page hits
   */
  DefaultMutableTreeNode getLastDocNodeWithHit()
  {
    // find the last doc
    DefaultMutableTreeNode docNode = (DefaultMutableTreeNode) top
        .getChildAt(top.getChildCount() - 1);
    boolean hitFound = false;
    do
    {
      if (docNode.getChildCount() > 0)
      {
        hitFound = true;
      }
      if (!hitFound)
      {
        docNode = getPrevDocNode(docNode);
      }
    }
    while (!hitFound && docNode != null);
    return docNode;
  }

  /**
   * Return the next document node for the specified document node
   * @param currDocNode a document tree node
   * @return the document tree node for the next document
   */
  DefaultMutableTreeNode getNextDocNode(DefaultMutableTreeNode currDocNode)
  {
    DocTreeObject currDocTreeObject = (DocTreeObject) currDocNode.getUserObject();
    CMBDocument currDoc = currDocTreeObject.doc;
    DefaultMutableTreeNode nextDocNode = null;
    for (int i = 0; i < top.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) top.getChildAt(i);
      DocTreeObject docTreeObject = (DocTreeObject) child.getUserObject();
      if (docTreeObject.doc.equals(currDoc))
      {
        // Returns null when the document is the last node, and also when it is not in the tree at
        // all.
        if ((i + 1) < top.getChildCount())
        {
          nextDocNode = (DefaultMutableTreeNode) top.getChildAt(i + 1);
        }
      }
    }
    return nextDocNode;
  }

  /**
   * Return the previous document node for the specified document node
   * @param currDocNode a document tree node
   * @return the document tree node for the previous document
   */
  DefaultMutableTreeNode getPrevDocNode(DefaultMutableTreeNode currDocNode)
  {
    DocTreeObject currDocTreeObject = (DocTreeObject) currDocNode.getUserObject();
    CMBDocument currDoc = currDocTreeObject.doc;
    DefaultMutableTreeNode prevDocNode = null;
    boolean found = false;
    for (int i = 0; i < top.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) top.getChildAt(i);
      DocTreeObject docTreeObject = (DocTreeObject) child.getUserObject();
      // If currDoc is not under the root, found never becomes true and the last document node is
      // returned. If currDoc is the first node, null is returned.
      if (docTreeObject.doc.equals(currDoc))
      {
        found = true;
      }
      if (!found)
      {
        prevDocNode = child;
      }
    }
    return prevDocNode;
  }

  /**
   * Return the page node for the current page of the specified parent
   * @param parentNode a document tree node
   * @return the page tree node for the current page
   */
  DefaultMutableTreeNode getCurrentPageNode(DefaultMutableTreeNode parentNode)
  {
    DocTreeObject docTreeObject = (DocTreeObject) parentNode.getUserObject();
    CMBDocument doc = docTreeObject.doc;
    int pagenumber = viewer.getViewer(doc).getDocModel().getCurrentPageNumber();
    DefaultMutableTreeNode pageNode = null;
    for (int i = 0; i < parentNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) parentNode
          .getChildAt(i);
      PageTreeObject pageTreeObject = (PageTreeObject) child.getUserObject();
      if (pageTreeObject.page.getPageNumber() == pagenumber)
      {
        pageNode = child;
      }
    }
    return pageNode;
  }

  /**
   * Return the previous page node for the specified currPageNode
   * on the specified currDocNode.  This is used to go to the previous
   * page when searching for matches.
   * @param currDocNode a document tree node
   * @param currPageNode a page tree node
   * @return the page tree node for the previous page
   */
  DefaultMutableTreeNode getPrevPageNode(DefaultMutableTreeNode currDocNode,
      DefaultMutableTreeNode currPageNode)
  {
    PageTreeObject currPageTreeObject = (PageTreeObject) currPageNode
        .getUserObject();
    CMBPage page = currPageTreeObject.page;
    int pagenumber = page.getPageNumber();
    DefaultMutableTreeNode prevPageNode = null;
    boolean found = false;
    for (int i 	= 0; i < currDocNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) currDocNode
          .getChildAt(i);
      PageTreeObject pageTreeObject = (PageTreeObject) child.getUserObject();
      if (pageTreeObject.page.getPageNumber() == pagenumber)
      {
        found = true;
      }
      if (!found)
      {
        prevPageNode = child;
      }
    }
    return prevPageNode;
  }

  /**
   * Return the next page node for the specified currPageNode
   * on the specified currDocNode.  This is used to go to the next
   * page when searching for matches.
   * @param currDocNode a document tree node
   * @param currPageNode a page tree node
   * @return the page tree node for the next page
   */
  DefaultMutableTreeNode getNextPageNode(DefaultMutableTreeNode currDocNode,
      DefaultMutableTreeNode currPageNode)
  {
    PageTreeObject currPageTreeObject = (PageTreeObject) currPageNode
        .getUserObject();
    CMBPage page = currPageTreeObject.page;
    int pagenumber = page.getPageNumber();
    DefaultMutableTreeNode nextPageNode = null;
    for (int i = 0; i < currDocNode.getChildCount(); i++)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) currDocNode
          .getChildAt(i);
      PageTreeObject pageTreeObject = (PageTreeObject) child.getUserObject();
      if (pageTreeObject.page.getPageNumber() == pagenumber)
      {
        if ((i + 1) < currDocNode.getChildCount())
        {
          nextPageNode = (DefaultMutableTreeNode) currDocNode.getChildAt(i + 1);
        }
      }
    }
    return nextPageNode;
  }

  /**
   * @return the first page node for the specified document node used when finding matches.
   */
  DefaultMutableTreeNode getFirstPageNode(DefaultMutableTreeNode currDocNode)
  {
    if (currDocNode.getChildCount() == 0)
    {
      return null;
    }
    DefaultMutableTreeNode firstPageNode = (DefaultMutableTreeNode) currDocNode.getChildAt(0);
    return firstPageNode;
  }

  /**
   * @return the last page node for the specified document node used when finding matches.
   */
  DefaultMutableTreeNode getLastPageNode(DefaultMutableTreeNode currDocNode)
  {
    DefaultMutableTreeNode lastPageNode = (DefaultMutableTreeNode) currDocNode
        .getChildAt(currDocNode.getChildCount() - 1);
    return lastPageNode;
  }

  /**
   * This class represents the document nodes in the results tree.
   */
  private class DocTreeObject implements CMBGenericDocStateChangedListener,
  CMBGenericDocSelectedListener
  {
    CMBDocument doc;

    DocOCRProgressBar progressBar;

    boolean inProgress = true;
    
    boolean isExpanded = false;

    /**
     * Constructor
     * @param doc the document in the results tree node
     * @param progressBar the document ocr progress bar tied to this object.
     */
    public DocTreeObject(CMBDocument doc, DocOCRProgressBar progressBar)
    {
      // A node without a progress bar starts out finished and shows its match count straight away.
      this.doc = doc;
      this.progressBar = progressBar;
      if (progressBar == null)
      {
        inProgress = false;
      }
      // Every document node listens to the viewer for its whole life. Only dispose removes these
      // listeners.
      viewer.addDocStateChangedListener(this);
      viewer.addDocSelectedListener(this);
    }

    /**
     * Sets the progress bar in the tree node of the results tree.
     * @param progressBar The new progress bar to associate to this results tree node.
     */
    public void setProgressBar(DocOCRProgressBar progressBar)
    {
      this.progressBar = progressBar;
      if (progressBar == null)
      {
        inProgress = false;
      } else
      { 
        inProgress = true;
      }
    }

    /**
     * Selects the tree node of the newly selected document.
     * 
     * @param evt document selected event
     */
    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
      // if the document is selected then we need to set the tree node to be
      // selected.
      DefaultMutableTreeNode docNode = getDocNodeFor(evt.getDocument());
      // Selecting a document with no node in this tree clears the selection, which disables Next
      // and Prev through valueChanged.
      if (docNode == null)
      {
        tree.getSelectionModel().setSelectionPath(null);
      } 
      else
      {
        TreePath path = new TreePath(docNode.getPath());
        tree.getSelectionModel().setSelectionPath(path);
      }
    }

    /**
     * Handle changes pages or the ocr progress as it pertains to the doc
     * represented by this object instance.
     * 
     * @param evt document state changed event
     */
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
      String methodName = "genericDocStateChanged";
      ViewerLogger.logEntry(this, methodName);
      
      // if this currentDocument comes from the document we're talking about.
      if (evt.getDocument().equals(doc) == false)
      {
        // different document
        return;
      }

      // Events for change type 23 and type 26 (logged as PAGE_TEXT) are counted the same way while
      // this node still shows a progress bar. Results are collected only when the bar is full, and
      // only for cards built with a page list; pageNumbers is null on the other paths.
      if (evt.getChangeType() == 23 
          && progressBar != null 
          && (inProgress))
      {
        String progressMsg = PViewerUtilities.getMessage(
            "progressORCDialog.progress", new Object[] {
                new Integer(evt.getCurrentPageNumber()),
                new Integer(progressBar.getMaximum()) });
        progressBar.setString(progressMsg);
        // The page number passed in is not used: each event advances the bar by exactly one. With
        // a maximum of 3, the third qualifying event brings getPercentComplete() to 1.0, and only
        // then are the hits gathered.
        progressBar.addProgress(evt.getCurrentPageNumber());
        PFindResultsCard.this.revalidate();
        
        // When we have completed the OCR of the page, we can update the results
        if ( progressBar.getPercentComplete() == 1.0) {
          inProgress = false;
          if (pageNumbers != null)
          {
            getDocHits(evt.getDocument(), pageNumbers);
          }
        setButtonStates();
      }
      }
      if (evt.getChangeType() == 26){
        ViewerLogger.logDebug(this, methodName, "change type PAGE_TEXT");
        if (progressBar != null && (inProgress))
        {
          ViewerLogger.logDebug(this, methodName, "-in progress");
          String progressMsg = PViewerUtilities.getMessage(
              "progressORCDialog.progress", new Object[] {
                  new Integer(evt.getCurrentPageNumber()),
                  new Integer(progressBar.getMaximum()) });
          progressBar.setString(progressMsg);
          progressBar.addProgress(evt.getCurrentPageNumber());
          PFindResultsCard.this.revalidate();
          if ( progressBar.getPercentComplete() == 1.0) {
            inProgress = false;
            if (pageNumbers != null)
            {
              ViewerLogger.logDebug(this, methodName, "--get doc hits");
              getDocHits(evt.getDocument(), pageNumbers);
            }
          setButtonStates();
        }
      }
      }
      // Change types 24 and 27 end the in-progress state without collecting hits, so the node
      // falls back to showing its match-count label.
      if (evt.getChangeType() == 24)
      {
        inProgress = false;
      }
      if (evt.getChangeType() == 27){
        inProgress = false;
      }
      // Change type 1 keeps the tree selection in step with the viewer's current page, but only
      // while a page node is selected. If the new page has no hit node, the parent document node
      // is selected instead.
      if (evt.getChangeType() == 1)
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
         if (node != null && node.getUserObject() instanceof PageTreeObject) {
        	 PageTreeObject pageNode = (PageTreeObject) node.getUserObject();
        	 CMBPage page = pageNode.page;
        	 if (page.getPageNumber() != evt.getCurrentPageNumber()){
        		DefaultMutableTreeNode docNode = (DefaultMutableTreeNode)node.getParent();
                DefaultMutableTreeNode changetoPageNode = getPageNodeFor(docNode, evt.getCurrentPageNumber());
                if (changetoPageNode == null){
                  if (docNode != null){
	              TreePath path = new TreePath(docNode.getPath());
	              if (tree.getSelectionModel().getSelectionPath() != path)
	              {
	                tree.getSelectionModel().setSelectionPath(path);
	                tree.scrollPathToVisible(path);
	              }
                  }
                }
                else{
                  TreePath path = new TreePath(changetoPageNode.getPath());
                  if (tree.getSelectionModel().getSelectionPath() != path)
                  {
                    tree.getSelectionModel().setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                  }
                }
        	 } // end page changed does not match current page
         } // end selected node is a page node.
      } // end if event is page changed
      ViewerLogger.logExit(this, methodName);
    }

    /**
     * If this node is in the results tree due to the OCR's progress then
     * this method will return the progress bar, otherwise a label will be
     * displayed.
     */
    public Component getDisplayComponent()
    {
      // While OCR is running the cell shows the progress bar; afterwards it shows a label built
      // from toString().
      if (inProgress)
        return progressBar;
      return new JLabel(toString());
    }

    public String toString()
    {
      String msg;
      if (inProgress)
      {
        // PDF documents use their own in-progress message. Both messages report pages done against
        // the bar's maximum.
        if (doc.getMimeType().equalsIgnoreCase("application/pdf")){
          msg = PViewerUtilities.getMessage(
            "findPanel.pdfDocMatchInProgress", new Object[] {
                viewer.getDocName(doc), new Integer(progressBar.getValue()),
                new Integer(progressBar.getMaximum()) });
        } else {
          msg = PViewerUtilities.getMessage(
            "findPanel.docMatchInProgress", new Object[] {
                viewer.getDocName(doc), new Integer(progressBar.getValue()),
                new Integer(progressBar.getMaximum()) });
        }
      }
      else
      {
        // Zero, one and several matches each use a separate message, and only the plural form
        // carries the count.
        int doccount = doc.getMatchCount(pattern);
        if (doccount == 0)
        {
          msg = PViewerUtilities.getMessage(
            "findPanel.zero.docMatchMessage", new Object[] { viewer
                .getDocName(doc) });
        }
        else if (doccount == 1)
        {
          msg = PViewerUtilities.getMessage(
            "findPanel.docMatchMessage", new Object[] { viewer
                .getDocName(doc) });
        }
        else
        {
          msg = PViewerUtilities.getMessage(
            "findPanel.docMatchesMessage",
            new Object[] { viewer.getDocName(doc), new Integer(doccount) });
        }
      }
      return msg;
    }
  }

  /**
   * This class represents the page nodes in the results tree.
   */
  private class PageTreeObject
  {
    CMBPage page;

    /**
     * Constructor
     * @param page
     */
    public PageTreeObject(CMBPage page)
    {
      this.page = page;
    }

    public String toString()
    {
      int pagecount = page.matchResults.size();
      String msg;
      // Exactly one match uses the singular message. Any other count uses the plural form with the
      // number.
      if (pagecount == 1)
      {
        msg = PViewerUtilities.getMessage(
          "findPanel.pageMatchMessage", new Object[] { new Integer(page.getPageNumber())});
      }
      else
      {
        msg = PViewerUtilities.getMessage(
          "findPanel.pageMatchesMessage",
          new Object[] { new Integer(page.getPageNumber()),
              new Integer(pagecount) });
      }
      return msg;
    }
  }

  /**
   * 	Creates the progress bar that will be used to gauge the amount of
   * 	the work that has completed on this task.
   * @param pageCount the number of times that pages will be OCR'd
   * @return the newly created progress bar
   */
  protected DocOCRProgressBar createProgressBar(int pageCount)
  {
    DocOCRProgressBar progressBar = new DocOCRProgressBar(JProgressBar.HORIZONTAL, PROGRESS_MIN, pageCount);
    progressBar.setStringPainted(true);
    return progressBar;
  }
  
  /**
   * This class allows for thread safe updates to the progress bar.
   *
   */
  private class DocOCRProgressBar extends JProgressBar{
    public DocOCRProgressBar(int horizontal, int min, int max) {
      super(horizontal, min, max);
    }

    /**
     * Synchronized so that progress events arriving together are not lost. Each call adds exactly
     * one, whatever value is passed.
     */
    public synchronized void addProgress(int newValue){
      int i = this.getValue();
      this.setValue(i+1);
    }
  }
  
  /* This is the Focus Traversal for the next and prev buttons */
  class ResultsCardFocusTraversalPolicy extends DefaultFocusTraversalPolicy
  {
    // finds a component immediately after a given component.
    public Component getComponentAfter(Container focusCycleRoot,
        Component aComponent)
    {
      if (aComponent.equals(treeView))
        return tree;
      else if (aComponent.equals(tree))
      {
        // Disabled buttons are skipped so that focus never lands on a control that cannot act.
        // Null is returned when nothing follows.
        if (getPrevButton().isEnabled())
          return getPrevButton();
        else
        {
          if (getNextButton().isEnabled())
            return getNextButton();
        } 

      } else
      {
        if (aComponent.equals(getPrevButton()))
        {
          if (getNextButton().isEnabled())
            return getNextButton();
        } 
      } 

      return null;
    }

    // finds component immediately before a given component.
    public Component getComponentBefore(Container focusCycleRoot,
        Component aComponent)
    {
      if (aComponent.equals(getNextButton()))
      {
        if (getPrevButton().isEnabled())
          return getPrevButton();
        else
          return tree;
      } 

      if (aComponent.equals(getPrevButton()))
      {
        return tree;
      } 

      return null;
    }

    // returns preferred or first component in the cycle.
    public Component getDefaultComponent(Container focusCycleRoot)
    {
      return tree; // first enabled component: TreeView
    }

    // returns a component that receives input when focus is transferred
    public Component getLastComponent(Container focusCycleRoot)
    {
      // The last focusable component is the last enabled button, or the tree when both buttons are
      // disabled.
      if (getNextButton().isEnabled())
        return getNextButton();
      else
      {
        if (getPrevButton().isEnabled())
          return getPrevButton();
        else
          return tree;
      }
    }

    // returns the first component in the cycle.
    public Component getFirstComponent(Container focusCycleRoot)
    {
      return tree;
    }

  }

  /**
   * This class is responsible for decorating tree cells with OCR confidence indicators.
   *
   */
  class IndicatorTreeCellRenderer extends DefaultTreeCellRenderer 
  {
    ImageIcon ocrConfidentIcon = viewer.getImageIcon("OcrConfidenceHigh.png");
    ImageIcon ocrConfidentLowIcon = viewer.getImageIcon("OcrConfidenceLow.png");

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      // Only leaves, which are page nodes with hits, get a confidence icon. Renderer icons were
      // cleared, so document nodes show none.
      if (leaf) 
      {
        setIcon(isConfident(value));
      }

      return this;
    }
    
    protected ImageIcon isConfident(Object value) 
    {
      ImageIcon i = null;
      DefaultMutableTreeNode node =
        (DefaultMutableTreeNode) value;
      
    if (node.getUserObject() instanceof PageTreeObject) 
    {
        PageTreeObject nodeInfo = (PageTreeObject) node
          .getUserObject();

      CMBPage page = nodeInfo.page;
      // The confidence level is an overall indicator.  For the purposes of this, it will operate at the
        // page level only.
      int ocrConfidentLevel = page.getConfidenceLevel();
      // Level 2 uses the high-confidence icon and level 1 the low one. Any other level leaves the
      // cell without an icon.
      if (ocrConfidentLevel == 2) {
      i = ocrConfidentIcon;
        }
      if (ocrConfidentLevel == 1) {
        i = ocrConfidentLowIcon;
      }
    }
      return i;
    }
  }
}
