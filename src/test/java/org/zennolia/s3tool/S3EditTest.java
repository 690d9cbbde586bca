/*
 * Tests S3Edit on temporary game folders: editOn points the s3tool.gameSourcePath property at a
 * folder before building the editor, and file fills that folder with files whose content is their
 * own name. The JavaFX toolkit is started once for the class. onFx runs code on the FX thread and
 * waits for the result, which the window test needs for building, changing and snapshotting its
 * stage. The other tests call generateResourcesFile and listFilesForFolder directly and supply
 * guiStatusLabel themselves.
 */
package org.zennolia.s3tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class S3EditTest {

    @BeforeClass
    public static void startToolkit(){
        // Platform.startup may run only once per process, so it sits in the class-level setup.
        Platform.startup(() -> {});
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        Platform.runLater(task);
        // get blocks until the FX thread has run the task, and rethrows any failure wrapped in an
        // ExecutionException.
        return task.get();
    }

    static S3Edit editOn(Path game){
        // Set before construction so the new editor sees it; every test passes its own fresh
        // folder.
        System.setProperty("s3tool.gameSourcePath", game + File.separator);
        return new S3Edit();
    }

    static Path file(Path game, String name) throws Exception {
        Path path = game.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, name.getBytes());
    }

    @Test
    public void generatesResourcesFileAndItsBackup() throws Exception {
        Path game = Files.createTempDirectory("game");
        file(game, "source/Sprites/Rings/Ring.png");
        file(game, "source/Data.bin");
        S3Edit edit = editOn(game);
        edit.guiStatusLabel = new Label();

        assertTrue(edit.generateResourcesFile());

        byte[] resources = Files.readAllBytes(game.resolve("source/Resources.h"));
        String text = new String(resources, "UTF-8");
        // The guard opens at the top and closes before the EXTLD lines, and another #endif follows
        // them before a final line separator.
        assertTrue(text.startsWith("#ifndef RESOURCES_H\n#define RESOURCES_H\n"));
        assertTrue(text.contains("#endif\nEXTLD("));
        // Each name is the file's path under source, with / and . turned into _.
        assertTrue(text.contains("EXTLD(Sprites_Rings_Ring_png);\n"));
        assertTrue(text.contains("EXTLD(Data_bin);\n"));
        assertTrue(text.endsWith(");\n#endif\n" + System.lineSeparator()));
        File[] backups = game.resolve("S3Edit/backups/source").toFile().listFiles();
        assertEquals(1, backups.length);
        Path backup = backups[0].toPath();
        assertTrue(Files.isRegularFile(backup));
        // Backups mirror the folder under S3Edit/backups and carry six two-digit time fields in
        // their names.
        assertTrue(backup.getFileName().toString().matches("Resources \\(Backup \\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\)\\.h"));
        // The backup is a byte-for-byte copy of the new file, and the status label shows its path.
        assertArrayEquals(resources, Files.readAllBytes(backup));
        assertEquals(backup.toString(), edit.guiStatusLabel.getText());
    }

    @Test
    public void aResourcesFileThatCannotBeWrittenIsReported() throws Exception {
        Path game = Files.createTempDirectory("game");
        // A folder at the file's path makes the write fail.
        Files.createDirectories(game.resolve("source/Resources.h"));
        S3Edit edit = editOn(game);
        edit.guiStatusLabel = new Label();

        assertFalse(edit.generateResourcesFile());
        assertTrue(edit.guiStatusLabel.getText().contains("Resources.h"));
        // No backup folder is made when writing fails.
        assertFalse(Files.exists(game.resolve("S3Edit/backups")));
    }

    @Test
    public void listsFilesDepthFirstWithSourceRemoved() throws Exception {
        Path game = Files.createTempDirectory("game");
        file(game, "source/A/B/one.x");
        file(game, "source/A/two.x");
        file(game, "source/C/three.x");
        file(game, "source/Sprites/source.png");
        file(game, "source/Data/resource_map.bin");
        // The source folder itself is left out of each name, while "source" inside a deeper name
        // stays.
        List<String> lines = Arrays.asList(editOn(game).listFilesForFolder(game.resolve("source").toFile()).split("\n"));

        assertEquals(5, lines.size());
        assertTrue(lines.contains("EXTLD(C_three_x);"));
        assertTrue(lines.contains("EXTLD(Sprites_source_png);"));
        assertTrue(lines.contains("EXTLD(Data_resource_map_bin);"));
        // Depth first, A/B/one.x and A/two.x come next to each other; no other order is checked.
        assertEquals(1, Math.abs(lines.indexOf("EXTLD(A_B_one_x);") - lines.indexOf("EXTLD(A_two_x);")));
    }

    @Test
    public void startShowsTheWindowAndItsEditModes() throws Exception {
        S3Edit edit = editOn(Files.createTempDirectory("game"));
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            edit.start(s);
            return s;
        });
        // Root children: 0 is the menu bar, 1 the mode bar and 3 the pane holding the canvas.
        GridPane root = (GridPane) stage.getScene().getRoot();
        MenuBar menuBar = (MenuBar) root.getChildren().get(0);
        assertEquals("File", menuBar.getMenus().get(0).getText());
        assertEquals("Generate Resources File...", menuBar.getMenus().get(1).getItems().get(0).getText());
        assertEquals("Export", menuBar.getMenus().get(2).getText());
        HBox modeBar = (HBox) root.getChildren().get(1);
        assertEquals("Edit Mode:", ((Label) modeBar.getChildren().get(0)).getText());
        @SuppressWarnings("unchecked")
        ChoiceBox<String> modeBox = (ChoiceBox<String>) modeBar.getChildren().get(1);
        assertEquals(Arrays.asList("Objects", "Chunk"), modeBox.getItems());
        // Objects mode is selected at start.
        assertEquals(S3Edit.EditMode.OBJECTS, edit.currentEditMode);

        onFx(() -> {
            // The selection and size change run on the FX thread, since they alter a live scene.
            modeBox.getSelectionModel().select(1);
            stage.setWidth(1500);
            return null;
        });
        assertEquals(S3Edit.EditMode.CHUNKS, edit.currentEditMode);

        // Gives layout and drawing time to follow the new width before the canvas is read.
        Thread.sleep(500);
        Canvas canvas = (Canvas) ((Pane) root.getChildren().get(3)).getChildren().get(0);
        // The snapshot is taken on the FX thread, and its bottom-right pixel is read.
        Color corner = onFx(() -> canvas.snapshot(null, null).getPixelReader().getColor((int) canvas.getWidth() - 1, (int) canvas.getHeight() - 1));
        // The canvas grows past 1280 once the stage is 1500 wide, and its far corner is painted
        // black.
        assertTrue(canvas.getWidth() > 1280);
        assertEquals(Color.BLACK, corner);
        onFx(() -> {
            stage.close();
            return null;
        });
    }

}
