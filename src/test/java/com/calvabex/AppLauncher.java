/*
 * Runs as a single Robolectric test method driven by system properties rather than assertions. It
 * seeds the database through Phone, takes the home activity through its full setup and advances
 * the main looper. It then walks the decor view tree into text lines and renders the same tree
 * into a bitmap. Native graphics mode is what lets the drawing produce real pixels.
 */
package com.calvabex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher would (README): runs -Dsql into the app's database, opens
 * SectionFrontActivity with the optional -DsectionId, prints what the screen shows and saves a
 * picture of it to target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String sql = System.getProperty("sql", "");
        // An empty property skips seeding; otherwise the file's text goes to Phone.runSql, which
        // strips comment lines and splits on semicolons at line ends.
        if (!sql.isEmpty())
            Phone.runSql(new String(Files.readAllBytes(Paths.get(sql))));
        Phone.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String sectionId = System.getProperty("sectionId", "");
        // A non-numeric value makes Integer.parseInt throw before any activity is built.
        if (!sectionId.isEmpty())
            intent.putExtra("SectionId", Integer.parseInt(sectionId));
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, intent).setup().get();
        // Phone.run steps from 0 to 1000 in idles of 100 ms, so eleven steps of main-looper time
        // pass before the screen is read.
        Phone.run(1000);

        View screen = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<>();
        describe(screen, lines);
        System.out.println("---- screen ----\n" + String.join("\n", lines) + "\n----------------");

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory is absent.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /**
     * Hidden and gone views are skipped along with their whole subtree. Each on-screen child of a
     * ListView becomes one row line joined with " | ", and a row without text adds nothing.
     * TextView is tested before ViewGroup, and blank texts are dropped.
     */
    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                describe(list.getChildAt(i), texts);
                if (!texts.isEmpty())
                    lines.add("row: " + String.join(" | ", texts));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.toString().trim().length() > 0)
                lines.add(text.toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
