package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.app.multideal_settings.SelectCountry;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host creates MDApplication and the launcher MainActivity as Android does; on a
 * first run the splash shows and the country screen is started for a result. Prints that screen's
 * texts and writes target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsSplashThenCountryList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getApplication() instanceof MDApplication);
		assertEquals(View.VISIBLE, main.findViewById(R.id.splash_screen).getVisibility());
		assertEquals(102, shadowOf(main).peekNextStartedActivityForResult().requestCode);

		SelectCountry country = startNext(main, SelectCountry.class).get();
		final ListView list = (ListView) country.findViewById(R.id.country_list);
		waitFor(() -> list.getCount() > 0);
		settle();

		View screen = country.getWindow().getDecorView();
		List<String> texts = shownTexts(screen);
		System.out.println("First screen: " + texts);
		assertTrue(texts.contains("Italia"));

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
