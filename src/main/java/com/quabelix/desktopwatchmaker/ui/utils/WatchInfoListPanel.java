/*
 * Shows WatchInfo items as a wrapping grid of fixed-size cells in a scroll pane whose viewport is
 * a ListViewport. The inner renderer fetches each item's image link as a URL, scales it to
 * cellSize and caches it softly by link string. It also paints a rounded gradient behind selected
 * cells. setItems refills the list model, and the model listener then refreshes the tooltip, which
 * is shown on the list only while it holds items. A right-click popup offers the actions given to
 * setActions.
 */
package com.quabelix.desktopwatchmaker.ui.utils;

import com.quabelix.desktopwatchmaker.model.WatchInfo;
import com.quabelix.io.LogManager;
import com.quabelix.ui.GraphicsUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public final class WatchInfoListPanel extends JPanel {

	private JList<WatchInfo> list;
	private ListViewport viewport;
	private List<Action> actions;
	private String toolTip;
	/**
	 * Drives both the cell size and the image scaling target: 140 gives cells 160 wide and 170
	 * high, which leaves room for the caption below the image.
	 */
	private int cellSize = 140;

	public WatchInfoListPanel() {
		setLayout(new BorderLayout());
		list = new JList<>();
		list.setModel(new DefaultListModel<WatchInfo>());
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, -1 lets the list fit as many cells per row as the width allows.
		list.setVisibleRowCount(-1);
		list.setCellRenderer(new WatchInfoRenderer());
		list.setFixedCellWidth(cellSize + 20);
		list.setFixedCellHeight(cellSize + 30);
		JScrollPane scrollPane = new JScrollPane();
		viewport = new ListViewport();
		viewport.setView(list);
		scrollPane.setViewport(viewport);
		// Roughly five columns by six rows of cells: 740 by 840 at the default size.
		scrollPane.setPreferredSize(new Dimension(5 * cellSize + 40, 6 * cellSize));
		// Must run after the viewport and list exist, since updateToolTip uses both; the list is
		// still empty here, so its tooltip stays unset.
		updateToolTip("");
		add(scrollPane, BorderLayout.CENTER);

		// Selection changes only query the selection state
		list.addListSelectionListener(e -> list.isSelectionEmpty());
		// clear and addElement in setItems fire these removal and addition events; contentsChanged
		// needs no tooltip update.
		list.getModel().addListDataListener(new ListDataListener() {					
			@Override
			public void intervalRemoved(ListDataEvent e) {
				refreshToolTip(list.getModel().getSize() > 0);
			}
			
			@Override
			public void intervalAdded(ListDataEvent e) {
				refreshToolTip(list.getModel().getSize() > 0);
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
			}
		});
		
		// Handle click and double click
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				int index = list.locationToIndex(me.getPoint());
				// locationToIndex gives -1 only when no cell can be found, for example on an empty
				// list.
				if (me.getClickCount() == 2 && index != -1) {
					list.ensureIndexIsVisible(index);
				} else if (me.isPopupTrigger()) { // Right click
					showPopup(me);
				}
			}

			// Popup triggers arrive on press or release depending on the platform, so each handler
			// checks for one.
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) { // Right click
					showPopup(me);
				}
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				if (me.isPopupTrigger()) { // Right click
					showPopup(me);
				}
			}

			private void showPopup(MouseEvent me) {
				// No popup is shown until setActions has been called with at least one action.
				if (actions != null && !actions.isEmpty()) {
					JPopupMenu popup = new JPopupMenu();
					for (Action action : actions) {
						popup.add(action);
					}
					popup.show(list, me.getX(), me.getY());
				}
			}
		});
		refreshToolTip(false);
	}
	
	private void updateToolTip(String tip) {
		toolTip = tip;
		viewport.setMessages(tip);
		// An empty list shows no tooltip at all, but the viewport still receives the text.
		if (list.getModel().getSize() == 0) {
			list.setToolTipText(null); // unregister from tooltip manager
		} else {
			list.setToolTipText(toolTip);
		}
	}
	
	public void setActions(Action... actions) {
		// With no arguments this stores an empty list, which turns the popup off.
		this.actions = Arrays.asList(actions);
	}
	
	public JList<WatchInfo> getList() {
		return list;
	}
	
	public List<WatchInfo> getSelectedItems() {
		return list.getSelectedValuesList();
	}
	
	/**
	 * Refills the current model rather than building a new one, so listeners added to it still
	 * see changes.
	 */
	public void setItems(List<WatchInfo> items) {
		// Assumes the model is still the DefaultListModel set in the constructor; replacing it
		// through getList would make this cast fail.
		DefaultListModel<WatchInfo> listModel = (DefaultListModel<WatchInfo>) list.getModel();
		listModel.clear();
		for (WatchInfo info : items) {
			listModel.addElement(info);
		}
	}	
	
	private final class WatchInfoRenderer extends DefaultListCellRenderer {

		/** Cache for images */
		private Map<String, SoftReference<BufferedImage>> imageCache = new HashMap<>();

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			// paintComponent gets no selection flag, so the state is passed through a client
			// property and read back there.
			putClientProperty("Selected", String.valueOf(isSelected));
			WatchInfo info = (WatchInfo) value;
			setText(info.getName());
			// A null or empty link leaves the cell with text only, because the superclass call
			// clears the icon for non-Icon values.
			if (info.getImageLink() != null && !info.getImageLink().isEmpty()) {
				try {
					String link = info.getImageLink();
					SoftReference<BufferedImage> ref = imageCache.get(link);
					BufferedImage img = ref != null? ref.get(): null;
					if (img == null) {
						// Failed reads are never cached, so each repaint of that cell retries the
						// download.
						img = ImageIO.read(new URL(link));
						img = GraphicsUtils.getSmartScaledInstance(img, cellSize);
						imageCache.put(link, new SoftReference<>(img));
					}
					ImageIcon imgIcon = new ImageIcon(img);
					setIcon(imgIcon);
				} catch (Exception e) {
					LogManager.logInfo("Failed to read " + info.getImageLink()); // ignore error
				}
			}
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
		    final Graphics2D g2d = (Graphics2D) g;
		    Color color = getBackground();
			if ("true".equals(getClientProperty("Selected"))) {
				// Rounded gradient background for the selected item
			    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			            RenderingHints.VALUE_ANTIALIAS_ON);

			    final Paint oldPaint = g2d.getPaint();
			    Color lighterColor = color.brighter();
			    // Dark backgrounds get a darker end colour. Example: (40,40,40) sums to 120, below
			    // 150, so darker() is used; (200,200,200) uses brighter().
			    if (color.getRed() + color.getBlue() + color.getGreen() < 150) {
			    	lighterColor = color.darker(); // use darker for dark mode
			    }
			    // A vertical gradient from the background colour at the top to the adjusted colour
			    // at the bottom edge.
			    GradientPaint gpaint = new GradientPaint(0.f, 0.0f, color,
					       0.f, getHeight() + .1f, lighterColor);
			    g2d.setPaint(gpaint);
			    g2d.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 25, 30));
			    g2d.setPaint(oldPaint);
			}
		    
			// Turning opacity off stops the label's own paint from filling a square background
			// over the gradient. Unselected cells therefore show whatever is painted behind them.
			setOpaque(false);
			super.paintComponent(g);
		}
	}

	/**
	 * Reapplies the stored tooltip text, so the tooltip shown on the list again follows whether
	 * the list currently holds items.
	 */
	public void refreshToolTip(boolean hasResults) {
		updateToolTip(toolTip);
	}

}
