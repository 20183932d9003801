/*
 * Shows one of six fixed instruction texts, picked by an integer intent extra, inside a WebView
 * styled as light text on a transparent page. onCreate builds the HTML and loads it once, and the
 * back handler closes the activity.
 */
package org.opencv.samples.mirroredcamera;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class DetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		WebView wvDetails = findViewById(R.id.webView);
		// A transparent view lets the activity background show through behind the text,
		// matching the body's transparent background.
		wvDetails.setBackgroundColor(Color.TRANSPARENT);
		// Size is in CSS pixels, so the help text scales with the screen density.
		wvDetails .getSettings().setDefaultFontSize(18);

		// The default of -1 covers a starter intent that carries no extra; it matches no case and
		// falls through to default.
		int iDetailTextID = getIntent().getIntExtra("iDetailTextID", -1);
		// This placeholder stays for any id outside 0 to 5, for example -1 or 6, so the page is
		// never empty.
		String sDetailText = "Текст описания не задан...";
		switch (iDetailTextID) {
		case 0:
			sDetailText = "Если Вы хотите сделать что-либо, но сомневаетесь в успехе, задайте этот вопрос Face Control. Программа даст Вам  рекомендации для достижения успеха и прогноз успешности.";
			break;
		case 1:
			// The text is rendered as HTML, so line breaks are written as br tags; plain newlines
			// would collapse to spaces.
			sDetailText = "Подумайте о желаемом Вами действии. Сосредоточьтесь на мыслях о нем. Используя фронтальную камеру Вашего устройства, сфотографируйте свое лицо, расположив его максимально точно по маске, обозначенной голубыми линиями.<br>" +
			"<br>Вы можете использовать следующие кнопки:" +
			"<br> - сделать снимок" +
			"<br> - переключить тыловую камеру на фронтальную" +
			"<br> - включить/выключить вспышку" +
			"<br> - включить/выключить нанесение маски." +
			"<br>"
			;
			break;
		case 2:
			sDetailText = "Выровняйте снимок таким образом, чтобы Ваше лицо было расположено вертикально. С помощью линий сетки и поворота фото Вы можете выровнять линию глаз по горизонтальной линии, а линию носа — по вертикальной. В случае, если снимок оказался неудачным и не может быть вертикально выровнен, сделайте новый. <br>" +
			"<br>Вы можете использовать следующие кнопки:" +
			"<br> - переснять" +
			"<br> - включить/выключить линии сетки" +
			"<br> - закрепить/открепить подвижность экрана" +
			"<br> - продолжить." +
			"<br>"
			;
			break;
		case 3:
			sDetailText = "Выберите из двух предложенных фотографий ту, лицо на которой Вам кажется наиболее симпатичным и располагающим. Старайтесь не анализировать свой выбор, доверьтесь подсознанию и первому впечатлению.";
			break;
		case 4:
			sDetailText = "Выберите из предложенных фотографий ту, лицо на которой Вам кажется наиболее симпатичным и располагающим. Старайтесь не анализировать свой выбор, доверьтесь подсознанию и первому впечатлению.";
			break;
		case 5:
			sDetailText = "На данном изображении Вы видите искаженное лицо. Передвигая элементы пальцем, сконструируйте именно то выражение лица, которое будет у Вас в момент успешного разрешения Вашего вопроса.<br>" +
			"<br>Вы можете использовать следующие кнопки: " +
			"<br>- отмена. Возвращает к оригиналу" +
			"<br>- продолжить." +
			"<br>"

			;
			break;
		default:
			break;
		}

		// The body styling fixes the near-white text colour for every text, since the texts carry
		// no styling of their own.
		String sFormatedText = "<html><body style=\"text-align:left;color:#FEFEFE;background-color:transparent\">"
			+ sDetailText + "</body></Html>";
		// Loaded with a base URL, not as a data URL, so the '#' of the colour is not read as a
		// fragment that cuts the page; UTF-8 decodes the Cyrillic text.
		wvDetails.loadDataWithBaseURL(null, sFormatedText, "text/html", "UTF-8", null);
	}
	
	/**
	 * The View parameter lets the method act as a click handler; finish() pops this activity and
	 * returns to the one that started it.
	 */
	public void button_back_Click(View v)
	{
		finish();
	}
}
