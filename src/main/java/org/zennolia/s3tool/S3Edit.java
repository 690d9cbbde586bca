/*
 * Runs a JavaFX editor window for a game source tree rooted at gameSourcePath, and writes that
 * tree's source/Resources.h on demand. start builds the window: a menu bar, an edit-mode chooser
 * that repaints the canvas, a canvas that fills the free space, and a status bar. The Generate
 * menu item calls generateResourcesFile. That method joins a fixed C header with the EXTLD lines
 * that listFilesForFolder builds by walking source/, writes the file, then copies it into a
 * timestamped backup under S3Edit/backups using generateS3EditDirectories and getBackupFilename.
 * All paths are built by appending strings to gameSourcePath, so every step relies on it as a
 * shared prefix.
 */
package org.zennolia.s3tool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class S3Edit extends Application {

    private MenuBar menuBar = new MenuBar();

    private Menu menuFile = new Menu("File"),
                 menuExport = new Menu("Export"),
                 menuGenerate = new Menu("Generate");

    /**
     * Each mode carries the text shown in the mode chooser; start lists the titles in editModes
     * order.
     */
    public enum EditMode {
        OBJECTS("Objects"),
        CHUNKS("Chunk");
        public final String title;
        EditMode(String title) {
            this.title = title;
        }
    };
    /**
     * The order here must match the chooser's items, since the selection listener maps the
     * selected index straight back into this array.
     */
    private EditMode[] editModes = { EditMode.OBJECTS, EditMode.CHUNKS };
    /**
     * Set only by the chooser listener, and null until start selects index 0.
     */
    public EditMode currentEditMode;

    private Canvas canvas = new Canvas();

    /**
     * Created in start; generateResourcesFile writes errors and the backup path into it, so start
     * must run before that method.
     */
    Label guiStatusLabel;
    ProgressBar guiStatusProgressBar;

    private BufferedImage tempChunkUnpaletted;
    private BufferedImage tempChunkPaletted;

    /**
     * Taken from the s3tool.gameSourcePath system property, or a built-in default. It must end
     * with a separator, because paths are appended to it without one and its length is cut off
     * absolute paths to get names relative to it.
     */
    private String gameSourcePath = System.getProperty("s3tool.gameSourcePath", "C:\\Users\\builder\\Dropbox\\sonic3\\");

    /**
     * launch creates the instance and calls start on the JavaFX application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /*
    Creates all the S3Edit editor directories if they don't exist.
     */
    void generateS3EditDirectories() {
        // mkdirs also creates missing parents such as S3Edit itself; the exists check only skips
        // the call when backups is already there.
        if(!new File(gameSourcePath + "S3Edit/backups").exists())
            new File(gameSourcePath + "S3Edit/backups").mkdirs();
    }

    /*
    Generates a filename for backups.
     */
    String getBackupFilename(File file) {
        // Mirror the file's location (relative to the game source path) under the backups directory
        String backupFilename = gameSourcePath + "S3Edit/backups/"
                + file.getParent().substring(gameSourcePath.length()) + "/"
                + file.getName().split("\\.")[0];

        // Now, add the backup datetime to the backup filename
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy_HH-mm-ss");
        // The stamp has one-second resolution, so two backups of one file made within the same
        // second get the same name, and the copy in generateResourcesFile then replaces the
        // earlier one.
        Date date = new Date();
        backupFilename += " (Backup " + dateFormat.format(date) + ")";
        // Only the text before the first dot becomes the base name, and only the text between the
        // first and second dot is kept as the extension. For gameSourcePath + "source/Resources.h"
        // the parent cut gives "source", so the result is gameSourcePath +
        // "S3Edit/backups/source/Resources (Backup <stamp>).h".
        if(file.getName().split("\\.").length > 1) {
            backupFilename += "." + file.getName().split("\\.")[1];
        }

        // The file's parent must lie under gameSourcePath, because the substring assumes that
        // prefix and throws if the parent path is shorter.
        return backupFilename;
    }

    /*
    Lists every file below the folder as an EXTLD(...) line for Resources.h.
     */
    public String listFilesForFolder(final File folder) {
        // Recurses depth-first, so a subfolder's lines appear where the subfolder falls in the
        // listing. listFiles gives no sorted order, so the line order can differ between systems.
        String listing = "";
        // folder must be an existing directory, since listFiles returns null otherwise.
        for (File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listing += listFilesForFolder(fileEntry);
            } else {
                // Makes the path relative to gameSourcePath, e.g. "source/Sprites/Ring.png"; the
                // absolute path must begin with gameSourcePath exactly.
                String binaryName = fileEntry.getAbsolutePath().substring(gameSourcePath.length());
                // The steps must run in this order, because "source_" only matches after
                // separators become underscores. For gameSourcePath + "source/Sprites/Ring.png"
                // the chain gives "source_Sprites_Ring_png", then "Sprites_Ring_png". Only the
                // leading "source_" is removed.
                binaryName = binaryName
                        .replace(".", "_")
                        .replace(File.separator, "_")
                        .replaceFirst("^source_", "");
                // The EXTLD macro in the header adds the "_binary_source_" prefix back, so this
                // name must match the file's path with "." and the separator turned into "_".
                listing += "EXTLD(" + binaryName + ");\n";
            }
        }

        return listing;
    }

    /*
    Generates the Resources.h file from the contents of the source directory.
     */
    boolean generateResourcesFile() {
        // The method returns true after a successful write and false if the writer could not be
        // opened; the menu action ignores the result.
        final File resourcesFile = new File(gameSourcePath + "source/Resources.h");

        // Opens the RESOURCES_H guard and defines EXTLD, LDVAR, LDLEN and the newTexture,
        // newSound, newMusic, newMusic2 and newFile loaders for each platform. Only the last
        // branch makes EXTLD declare linker symbols, so each listed name matters as a symbol only
        // there.
        String HEADER = "" +
                "#ifndef RESOURCES_H\n" +
                "#define RESOURCES_H\n" +
                "\n" +
                "#if defined(PLATFORM_MAC)\n" +
                "    #include <mach-o/getsect.h>\n" +
                "    #include <mach-o/ldsyms.h>\n" +
                "\n" +
                "    #ifdef BUILD_SHARED_LIBS\n" +
                "        #if !defined(__LP64__)\n" +
                "            const struct mach_header _mh_execute_header;\n" +
                "        #else\n" +
                "            const struct mach_header_64 _mh_execute_header;\n" +
                "        #endif\n" +
                "    #else\n" +
                "        #if !defined(__LP64__)\n" +
                "            extern const struct mach_header _mh_execute_header;\n" +
                "        #else\n" +
                "            extern const struct mach_header_64 _mh_execute_header;\n" +
                "        #endif\n" +
                "    #endif\n" +
                "\n" +
                "    int macDataLen(const char* oldStr);\n" +
                "    unsigned char* macDataPtr(const char* oldStr);\n" +
                "    #define EXTLD(NAME) /*extern unsigned char __DATA__ ## NAME;*/\n" +
                "    #define LDVAR(NAME) macDataPtr(#NAME)\n" +
                "    #define LDLEN(NAME) macDataLen(#NAME)\n" +
                "\n" +
                "    #define newTexture(NAME, FRAMES, FRAMESH, SRC) new Texture(app, SRC, FRAMES, FRAMESH)\n" +
                "    #define newSound(NAME, SRC) new Audio(SRC, false)\n" +
                "    #define newMusic(NAME, SRC) new Audio(SRC,  true)\n" +
                "    #define newMusic2(NAME, SRC) new Audio(SRC,    2)\n" +
                "    #define newFile(NAME, SRC) SDL_RWFromFile(SRC, \"rb\")\n" +
                "#elif defined(PLATFORM_IOS)\n" +
                "    #define EXTLD(NAME) ;\n" +
                "    #define LDVAR(NAME) (NULL)\n" +
                "    #define LDLEN(NAME) (0)\n" +
                "\n" +
                "    #define newTexture(NAME, FRAMES, FRAMESH, SRC) new Texture(app, SRC, FRAMES, FRAMESH)\n" +
                "    #define newSound(NAME, SRC) new Audio(SRC, false)\n" +
                "    #define newMusic(NAME, SRC) new Audio(SRC,  true)\n" +
                "    #define newMusic2(NAME, SRC) new Audio(SRC,    2)\n" +
                "    #define newFile(NAME, SRC) SDL_RWFromFile(SRC, \"rb\")\n" +
                "#else // PLATFORM_WINDOWS, PLATFORM_VITA\n" +
                "    #define EXTLD(NAME) \\\n" +
                "        extern unsigned char _binary_source_##NAME##_start; \\\n" +
                "        extern unsigned char _binary_source_##NAME##_size; \\\n" +
                "        extern unsigned char _binary_source_##NAME##_end;\n" +
                "    #define LDVAR(NAME) &_binary_source_##NAME##_start\n" +
                "    #define LDLEN(NAME) (int)&_binary_source_##NAME##_size\n" +
                "\n" +
                "    #if defined(DEBUGGLE)\n" +
                "        #define newTexture(NAME, FRAMES, FRAMESH, SRC) new Texture(app, \"source/\" SRC, FRAMES, FRAMESH)\n" +
                "        #define newSound(NAME, SRC) new Audio(\"source/\" SRC, false)\n" +
                "        #define newMusic(NAME, SRC) new Audio(\"source/\" SRC,  true)\n" +
                "        #define newMusic2(NAME, SRC) new Audio(\"source/\" SRC,    2)\n" +
                "        #define newFile(NAME, SRC) SDL_RWFromFile(\"source/\" SRC, \"rb\")\n" +
                "        #define testtest(NAME, SRC) (\"source/\" SRC)\n" +
                "    #else\n" +
                "        #define newTexture(NAME, FRAMES, FRAMESH, SRC) new Texture(app, LDVAR(NAME), LDLEN(NAME), FRAMES, FRAMESH, SRC)\n" +
                "        #define newSound(NAME, SRC) new Audio(LDVAR(NAME), LDLEN(NAME), false)\n" +
                "        #define newMusic(NAME, SRC) new Audio(LDVAR(NAME), LDLEN(NAME),  true)\n" +
                "        #define newMusic2(NAME, SRC) new Audio(LDVAR(NAME), LDLEN(NAME),    2)\n" +
                "        #define newFile(NAME, SRC) SDL_RWFromMem(LDVAR(NAME), LDLEN(NAME))\n" +
                "    #endif\n" +
                "#endif\n";

        // The listing goes after the header because the EXTLD lines depend on the macro defined
        // above them. The last #endif closes the RESOURCES_H guard.
        HEADER += listFilesForFolder(new File(gameSourcePath + "source/")) + "#endif\n";

        // A write error is shown in the status bar, and no backup is taken.
        try {
            // PrintWriter creates or truncates Resources.h, and println adds one more newline
            // after the closing #endif.
            PrintWriter writer = new PrintWriter(resourcesFile, "UTF-8");
            writer.println(HEADER);
            writer.close();
        } catch (IOException e) {
            guiStatusLabel.setText(e.getMessage());
            return false;
        }

        // The backup runs after the write, so it holds the newly generated contents.
        generateS3EditDirectories();
        if(resourcesFile.exists()) {
            String backupFilename = getBackupFilename(resourcesFile);
            // Creates the mirrored subfolder, such as backups/source, which
            // generateS3EditDirectories does not make.
            new File(backupFilename).getParentFile().mkdirs();
            // After a successful write the status bar shows the backup path.
            guiStatusLabel.setText(backupFilename);
            try {
                Files.copy(
                        Paths.get(resourcesFile.getAbsolutePath()),
                        Paths.get(backupFilename),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch(Exception ex) { }
        }

        return true;
    }

    public void start(Stage stage) {

        // A single-column grid holds the menu bar in row 0, the mode toolbar in row 1, the canvas
        // in row 2 and the status bar in row 3.
        GridPane root = new GridPane();

        // Layout constraint (menuBar spans entire window horizontally)
        ColumnConstraints column = new ColumnConstraints();
        column.setPercentWidth(100);
        root.getColumnConstraints().add(column);

        // Menus
        menuBar.getMenus().addAll(menuFile, menuGenerate, menuExport);
        root.add(menuBar, 0, 0, 1, 1);

        // Menu Item: Generate Resources File
        final MenuItem cmItem1 = new MenuItem("Generate Resources File...");
        // The handler runs on the JavaFX thread, so the folder walk and file write block the
        // window until they finish.
        cmItem1.setOnAction((ActionEvent e) -> generateResourcesFile());
        menuGenerate.getItems().add(cmItem1);

        // Top bar (contains toolbar for changing modes)
        final HBox hb = new HBox();
        hb.setSpacing(10.0);
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.setPadding(new Insets(10, 10, 10, 10));
        root.add(hb, 0, 1, 1, 1);

        // Status bar
        final HBox hbStatusBar = new HBox();
        hbStatusBar.setSpacing(10.0);
        hbStatusBar.setAlignment(Pos.CENTER_LEFT);
        hbStatusBar.setPadding(new Insets(5, 5, 5, 5));
        root.add(hbStatusBar, 0, 3, 1, 1);

        final HBox hbStatusBar1 = new HBox();
        final HBox hbStatusBar2 = new HBox();
        hbStatusBar1.setAlignment(Pos.CENTER_LEFT);
        hbStatusBar2.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(hbStatusBar1, Priority.ALWAYS); // Status label will eat up space
        hbStatusBar.getChildren().addAll(hbStatusBar1, hbStatusBar2);

        guiStatusLabel = new Label("Currently building tiles... [Water]");
        guiStatusProgressBar = new ProgressBar(0);
        hbStatusBar1.getChildren().add(guiStatusLabel);
        hbStatusBar2.getChildren().add(guiStatusProgressBar);

        // Populate edit mode ChoiceBox with the editModeStringList
        ArrayList<String> editModeStringList = new ArrayList<String>();
        for(EditMode editMode : editModes)
            editModeStringList.add(editMode.title);

        final Label guiModeLabel = new Label("Edit Mode:");
        final ChoiceBox<String> guiModeBox = new ChoiceBox<String>(FXCollections.observableArrayList(
                editModeStringList));
        // newValue is the chooser index and is used directly as an index into editModes; the
        // listener then repaints.
        guiModeBox.getSelectionModel().selectedIndexProperty().addListener(
                (ObservableValue<? extends Number> ov, Number oldValue, Number newValue) -> {
                    currentEditMode = editModes[newValue.intValue()];
                    refreshCanvas();
                });
        hb.getChildren().addAll(guiModeLabel, guiModeBox);

        // Canvas area
        Pane canvasWrapper = new Pane();

        canvas = new Canvas();
        canvasWrapper.getChildren().add(canvas);
        canvas.getGraphicsContext2D();

        root.add(canvasWrapper, 0, 2, 1, 1);

        GridPane.setHgrow(canvasWrapper, Priority.ALWAYS);
        GridPane.setVgrow(canvasWrapper, Priority.ALWAYS);
        GridPane.setFillWidth(canvasWrapper,true);
        GridPane.setFillHeight(canvasWrapper,true);

        // The bindings make the canvas follow the wrapper's size, which grows with the window
        // through the grow and fill settings above.
        canvas.widthProperty().bind(canvasWrapper.widthProperty());
        canvas.heightProperty().bind(canvasWrapper.heightProperty());

        // Canvas area events
        canvas.widthProperty().addListener(event -> {
            // Each width or height change repaints the canvas at its full current size.
            refreshCanvas();
        });
        canvas.heightProperty().addListener(event -> {
            refreshCanvas();
        });

        // This selection is made after the canvas field is replaced and bound, so the listener's
        // first repaint lands on the canvas shown in the scene. Done earlier, it would draw on the
        // discarded initial canvas.
        guiModeBox.getSelectionModel().select(0);

        Scene scene = new Scene(root, 1280, 720);
        scene.setFill(Color.OLDLACE);

        // The title shows the root path, so it is visible which tree Resources.h will be written
        // into.
        stage.setTitle("S3Edit - " + gameSourcePath);
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Fills the whole current canvas area with black, the same for every edit mode.
     */
    private void refreshCanvas() {
        final GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.BLACK);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
}
