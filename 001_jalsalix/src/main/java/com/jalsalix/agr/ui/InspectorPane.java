package com.jalsalix.agr.ui;

import com.aussom.types.AussomType;
import com.jalsalix.agr.session.InspectorModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Inspector tool window: the program's Scope and the loaded Classes.
 *
 * <p>It is passive - it renders an {@link InspectorModel} and calls no
 * engine API itself. The model can be replaced with {@link #setModel};
 * calling {@link #refresh()} re-reads it.</p>
 *
 * <p>The Scope section is an expandable tree: lists and maps open with
 * their contents, objects with their members. Every node carries the path
 * from the root, so an object already open somewhere higher is shown as a
 * "cycle" marker instead of expanding again. Right-clicking an object
 * member sets it to null; an element of a list or a key of a map is
 * removed outright. Without a scope the tree is empty.</p>
 *
 * <p>The Classes section lists the classes from the model, filtered by
 * name and optionally including the stdlib. Right-clicking one offers to
 * delete it; the other classes defined in the same file are deleted with
 * it, while static classes stay loaded. The confirmation dialog lists all
 * of that before anything is touched. Objects that already exist keep
 * working; only new instances fail until the file is included again.</p>
 */
public final class InspectorPane extends SplitPane {

  /** Separator for the expanded-node paths saved across refreshes. */
  private static final String SEP = "\u0000";

  private final TreeView<InspectorModel.Entry> tree = new TreeView<>();
  private final ListView<InspectorModel.ClassRow> classList = new ListView<>();
  private final TextField filter = new TextField();
  private final CheckBox showStdlib = new CheckBox("Show stdlib classes");
  private final javafx.scene.control.Button resetEngine =
      new javafx.scene.control.Button("Reset Engine");

  private InspectorModel model = new InspectorModel(null, null);
  private Runnable onResetEngine;

  public InspectorPane() {
    setOrientation(javafx.geometry.Orientation.VERTICAL);

    buildTree();
    getItems().addAll(buildScopeSection(), buildClassSection());
    setDividerPositions(0.6);
    refresh();
  }

  /** Binds a fresh model; the tree is rebuilt. */
  public void setModel(InspectorModel m) {
    this.model = m;
    tree.setRoot(null);
    refresh();
  }

  /**
   * Sets the action behind the Reset Engine button, which lives at the
   * bottom of the Scope section.
   */
  public void setOnResetEngine(Runnable action) {
    this.onResetEngine = action;
    resetEngine.setDisable(action == null);
  }

  private Region buildScopeSection() {
    // The Reset Engine bar sits below the Scope tree; it stays disabled
    // until an action is set.
    resetEngine.setTooltip(new javafx.scene.control.Tooltip(
        "Throw away the current Engine and start a new one. Clears every"
        + " variable and class, restarts the FXGL window, and empties the"
        + " graphics pane. Your code, transcript, history and Scratchpad"
        + " are kept."));
    resetEngine.setDisable(true);
    resetEngine.setOnAction(e -> resetEngine());

    Region spacer = new Region();
    javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
    javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(6,
        new Label("Scope"), spacer, resetEngine);
    bar.setAlignment(Pos.CENTER_LEFT);
    bar.getStyleClass().add("agr-inspector-bar");

    VBox box = new VBox(tree, bar);
    VBox.setVgrow(tree, Priority.ALWAYS);
    return box;
  }

  private void resetEngine() {
    if (onResetEngine == null) return;
    if (!confirm("Reset Engine",
        "This throws away the current Engine and starts a new one."
        + " Every variable, class and include you have loaded is lost,"
        + " the FXGL window restarts, and the graphics pane is emptied.\n\n"
        + "Your code window, transcript, history and Scratchpad are kept."
        + " This cannot be undone.")) {
      return;
    }
    onResetEngine.run();
  }

  /** Test hook: the tree's root node. */
  TreeItem<InspectorModel.Entry> getTreeRootForTest() {
    return tree.getRoot();
  }

  private void buildTree() {
    tree.getStyleClass().add("agr-inspector-tree");
    // The root is invisible - the tree shows the scope names directly.
    tree.setShowRoot(false);
    tree.setContextMenu(buildTreeMenu());
    tree.setCellFactory(tv -> new javafx.scene.control.TreeCell<>() {
      @Override
      protected void updateItem(InspectorModel.Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
        } else {
          String text = item.getText();
          if (item.getSlot() == InspectorModel.Slot.CYCLE)
            text += "  (cycle)";
          setText(text);
        }
      }
    });
    VBox.setVgrow(tree, Priority.ALWAYS);
  }

  // ---------- scope tree: delete ----------

  private ContextMenu buildTreeMenu() {
    MenuItem del = new MenuItem("Delete");
    del.setOnAction(e -> deleteSelectedValue());
    ContextMenu menu = new ContextMenu(del);
    menu.setOnShowing(e -> {
      InspectorModel.Entry sel = selectedEntry();
      if (sel != null && sel.isDeletable()) {
        del.setDisable(false);
        del.setText(deleteLabel(sel));
      } else {
        del.setDisable(true);
        del.setText("Delete");
      }
    });
    return menu;
  }

  /** Action label for a deletable entry. */
  private static String deleteLabel(InspectorModel.Entry e) {
    if (e.getSlot() == InspectorModel.Slot.MEMBER) return "Set member to null";
    if (e.getSlot() == InspectorModel.Slot.LIST_ITEM) return "Remove item " + e.getLabel();
    if (e.getSlot() == InspectorModel.Slot.MAP_ENTRY) return "Remove key '" + e.getLabel() + "'";
    return "Delete '" + e.getLabel() + "'";
  }

  private InspectorModel.Entry selectedEntry() {
    TreeItem<InspectorModel.Entry> sel = tree.getSelectionModel().getSelectedItem();
    return sel == null ? null : sel.getValue();
  }

  private void deleteSelectedValue() {
    InspectorModel.Entry sel = selectedEntry();
    if (sel == null || !sel.isDeletable()) return;
    if (model.delete(sel))
      refresh();
  }

  // ---------- classes: filter + list ----------

  private Region buildClassSection() {
    filter.setPromptText("Filter classes");
    filter.textProperty().addListener((o, was, now) -> refreshClasses());
    javafx.scene.layout.HBox.setHgrow(filter, Priority.ALWAYS);

    showStdlib.setSelected(false);
    showStdlib.selectedProperty().addListener((o, was, now) -> refreshClasses());

    javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(6, filter, showStdlib);
    bar.setAlignment(Pos.CENTER_LEFT);
    bar.getStyleClass().add("agr-inspector-bar");

    classList.getStyleClass().add("agr-inspector-classes");
    classList.setContextMenu(buildClassMenu());
    classList.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
      private final Label name = new Label();
      private final Label detail = new Label();
      private final Region spacer = new Region();
      private final javafx.scene.layout.HBox box =
          new javafx.scene.layout.HBox(8, name, spacer, detail);
      {
        javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
        box.setAlignment(Pos.CENTER_LEFT);
        detail.getStyleClass().add("agr-inspector-dim");
      }
      @Override
      protected void updateItem(InspectorModel.ClassRow item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setGraphic(null); setText(null);
        } else {
          name.setText(item.getName());
          String d = item.getFile();
          if (item.isStatic()) d = "static  " + d;
          detail.setText(d);
          setGraphic(box); setText(null);
        }
      }
    });
    VBox.setVgrow(classList, Priority.ALWAYS);

    VBox box = new VBox(bar, classList);
    VBox.setVgrow(classList, Priority.ALWAYS);
    return box;
  }

  // ---------- classes: delete ----------

  private ContextMenu buildClassMenu() {
    MenuItem del = new MenuItem("Delete");
    del.setOnAction(e -> deleteSelectedClass());
    ContextMenu menu = new ContextMenu(del);
    menu.setOnShowing(e -> {
      InspectorModel.ClassRow sel = classList.getSelectionModel().getSelectedItem();
      if (sel != null && sel.isDeletable()) {
        del.setDisable(false);
        del.setText("Delete '" + sel.getName() + "'");
      } else {
        del.setDisable(true);
        del.setText("Delete");
      }
    });
    return menu;
  }

  private void deleteSelectedClass() {
    InspectorModel.ClassRow sel = classList.getSelectionModel().getSelectedItem();
    if (sel == null || !sel.isDeletable()) return;

    InspectorModel.DeleteClassPlan plan = model.planDelete(sel.getName());
    if (plan.isEmpty()) return;

    if (!confirm("Delete Class", describe(plan))) return;
    model.applyDelete(plan);
    refreshClasses();
  }

  /**
   * Builds the confirmation text. It names the removed classes and their
   * file, the static classes that survive (and why the include therefore
   * stays), and the live-object rule.
   */
  private static String describe(InspectorModel.DeleteClassPlan plan) {
    StringBuilder sb = new StringBuilder();
    List<String> removed = plan.getRemoved();

    if (removed.size() == 1)
      sb.append("Delete class ").append(removed.get(0)).append("?");
    else {
      sb.append("Delete ").append(removed.size())
          .append(" classes defined in the same file?")
          .append("\n  ").append(String.join(", ", removed));
    }

    if (!plan.getFile().isBlank())
      sb.append("\n\nFile: ").append(plan.getFile());

    // Static classes are not removed; name them so the outcome is clear.
    if (!plan.getKeptStatic().isEmpty()) {
      sb.append("\n\nKept (static classes are not removed): ")
          .append(String.join(", ", plan.getKeptStatic()))
          .append("\nThe include stays loaded because of them.");
    } else if (plan.getIncludeEntry() != null) {
      sb.append("\n\nThe include is cleared, so including this file")
          .append(" again will load the edited definitions.");
    }

    sb.append("\n\nObjects that already exist keep working; only new")
        .append(" instances fail until the file is included again.");
    return sb.toString();
  }

  /** Asks the user for confirmation. */
  private boolean confirm(String title, String message) {
    javafx.stage.Window owner = null;
    if (getScene() != null) owner = getScene().getWindow();
    return com.jalsalix.agr.ui.AgrConfirm.ask(owner, getScene(), title, message);
  }

  // ---------- refresh ----------

  /** Re-reads the model into both sections, keeping tree expansion and selection. */
  public void refresh() {
    refreshTree();
    refreshClasses();
  }

  private void refreshTree() {
    // Record which paths are expanded so they survive the rebuild.
    Set<String> expanded = new HashSet<>();
    TreeItem<InspectorModel.Entry> oldRoot = tree.getRoot();
    if (oldRoot != null)
      collectExpanded(oldRoot, "", expanded);

    // Without a scope there is nothing to show.
    if (!model.hasScope()) {
      tree.setRoot(null);
      return;
    }

    TreeItem<InspectorModel.Entry> root = new TreeItem<>(null);
    root.setExpanded(true);
    List<AussomType> empty = new ArrayList<>();
    for (InspectorModel.Entry e : model.roots())
      root.getChildren().add(new ScopeItem(e, empty));

    tree.setRoot(root);
    restoreExpanded(root, "", expanded);
  }

  // ---------- tree expansion survival ----------

  private void collectExpanded(TreeItem<InspectorModel.Entry> node,
                               String prefix, Set<String> out) {
    if (!node.isExpanded()) return;
    for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
      InspectorModel.Entry e = ch.getValue();
      if (e == null) continue;
      String key = prefix + SEP + e.getLabel();
      if (ch.isExpanded()) {
        out.add(key);
        collectExpanded(ch, key, out);
      }
    }
  }

  private void restoreExpanded(TreeItem<InspectorModel.Entry> node,
                               String prefix, Set<String> keys) {
    for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
      InspectorModel.Entry e = ch.getValue();
      if (e == null) continue;
      String key = prefix + SEP + e.getLabel();
      if (keys.contains(key)) {
        ch.setExpanded(true);
        restoreExpanded(ch, key, keys);
      }
    }
  }

  // ---------- lazy (and cycle-safe) tree items ----------

  /**
   * One node whose children are built on first expansion and cached.
   * It carries the root-to-node path, which the model uses to spot a
   * value that is already open higher up. Childless and cycle nodes
   * report themselves as leaves so they show no expand arrow.
   */
  private final class ScopeItem extends TreeItem<InspectorModel.Entry> {

    private final List<AussomType> path;
    private boolean loaded = false;

    private ScopeItem(InspectorModel.Entry e, List<AussomType> parentPath) {
      super(e);
      path = new ArrayList<>(parentPath);
      if (e.getValue() != null) path.add(e.getValue());
    }

    @Override
    public javafx.collections.ObservableList<TreeItem<InspectorModel.Entry>> getChildren() {
      if (!loaded) {
        loaded = true;
        List<TreeItem<InspectorModel.Entry>> kids = new ArrayList<>();
        InspectorModel.Entry e = getValue();
        if (e != null && e.getSlot() != InspectorModel.Slot.CYCLE) {
          for (InspectorModel.Entry c : model.childrenOf(e.getValue(), path))
            kids.add(new ScopeItem(c, path));
        }
        super.getChildren().setAll(kids);
      }
      return super.getChildren();
    }

    @Override
    public boolean isLeaf() {
      InspectorModel.Entry e = getValue();
      if (e == null || e.getSlot() == InspectorModel.Slot.CYCLE) return true;
      return !InspectorModel.hasChildren(e.getValue());
    }
  }

  // ---------- classes section ----------

  private void refreshClasses() {
    InspectorModel.ClassRow sel = classList.getSelectionModel().getSelectedItem();
    String selName = sel == null ? null : sel.getName();

    List<InspectorModel.ClassRow> rows =
        model.classes(showStdlib.isSelected(), filter.getText());
    classList.getItems().setAll(rows);

    // Keep the selection on the same class across the refresh.
    if (selName != null) {
      for (int i = 0; i < rows.size(); i++) {
        if (rows.get(i).getName().equals(selName)) {
          classList.getSelectionModel().select(i);
          return;
        }
      }
    }
  }
}
