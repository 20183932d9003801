/*
 * Shows the final reading after a face and colour test. Integers and arrays from the launching
 * Intent select canned text fragments, one random variant of each is kept, and the results fill
 * three WebViews and several ImageViews loaded from PNGs in the external storage root. onCreate
 * also checks which of three share-capable apps are installed, preselects the first available one,
 * and starts a background counter that may show a review prompt. The exit path renders two
 * overlaid image views into fc_results_picture.png, then either sends the text and that file to
 * the selected app or finishes. After a share, the activity finishes in onActivityResult.
 */
package org.opencv.samples.mirroredcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class DoneActivity extends Activity {

	/**
	 * Each text field holds a '~'-separated list of variants until onCreate replaces it with the
	 * one variant picked by getTildaString. publish_and_exit reuses these picks, so the shared
	 * text matches what the WebViews show.
	 */
	String textLeftRight;
	String textOriginalMirrored;

	String textLucher8;
	String textLucher2;
	String textLucher1;

	String textStability;
	String textPsih;

	/**
	 * After onCreate, iPsih is 0, 1 or 2. iOriginalMirrored and iLeftRight come from the Intent as
	 * 1, 2 or 3.
	 */
	int iPsih;
	int iOriginalMirrored;
	int iLeftRight;

	/**
	 * arrayLucher entries 0..2 are read as colour indices 0..7, ranked first, second and last.
	 * arrayIdealFace must hold at least six booleans, because onCreate reads indices 0..5 with no
	 * length check.
	 */
	int[] arrayLucher;
	boolean[] arrayIdealFace;

	ImageView imageViewOriginal;
	ImageView imageViewIdeal;

	/**
	 * These copy arrayLucher[0..2]. ColorMax1 also picks the overlay drawable for
	 * imageViewLucher1Color.
	 */
	int ColorMax1 = 0;
	int ColorMax2 = 0;
	int ColorMin = 0;
	ImageView imageViewLucher1;
	ImageView imageViewLucher1Color;
	ProgressBar pbWait;

	ImageButton button_socialnetwork_vk;
	ImageButton button_socialnetwork_fb;
	ImageButton button_socialnetwork_instagram;

	/**
	 * onCreate sets these from the installed ACTION_SEND handlers. They enable the three share
	 * buttons and gate the click handlers, so an app that was not found can never become selected.
	 */
	private boolean social_network_vkontakte_avaible = false;
	private boolean social_network_facebook_avaible = false;
	private boolean social_network_instagram_avaible = false;

	/**
	 * commit() writes synchronously, so the value is stored before this returns, including when
	 * BuyOfferTask calls it off the main thread.
	 */
	public void SavePreferencesIntegerKey(String keyName, int val) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(keyName, val);
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_done);

		pbWait = findViewById(R.id.pbWait);

		ImageView ivTop = findViewById(R.id.ivTop);

		Intent intent = getIntent();
		// A missing extra defaults to 3, which is the value that takes the last branch of each
		// choice below.
		iOriginalMirrored = intent.getIntExtra("OriginalMirrored", 3);
		iLeftRight = intent.getIntExtra("LeftRight", 3);

		arrayIdealFace = intent.getBooleanArrayExtra("IdealFaceArray");
		arrayLucher = intent.getIntArrayExtra("LucherArray");

		if (iLeftRight == 1) {
			textLeftRight = "Тебе поможет интуиция и  ~Ты хорошо чувствуешь ситуацию и ~Твое шестое чувство тебя не подведет и ~У тебя сильно развито чутье и ~Слушай себя и ";
		} else if (iLeftRight == 2) {
			textLeftRight = "Тебе поможет логика и ~Ты хорошо умеешь просчитывать ходы и ~Твои рассуждения верны и ~Твои выводы неслучайны и ~Все факты у тебя на руках и ~Твои умозаключения убедительны и ";
		} else {
			textLeftRight = "Доверяй своей интуиции, но не забывай о фактах и ~Доверяй своей логике, но не забывай о чувствах и ~Чувствуй, но просчитывай и ~Думай, но не забывай про сердце и ~Мысли рационально, но не забывай о чувствах и ";
		}
		if (iOriginalMirrored == 1) {
			textOriginalMirrored = "ты всегда можешь рассчитывать на помощь людей. ~окружающие люди и события будут только помощниками. ~слушай окружающих. ~ответы вокруг. ";
		} else if (iOriginalMirrored == 2) {
			textOriginalMirrored = "рассчитывай только на себя. ~ты сможешь принять правильное решение, если обратишься к своему знанию и опыту. ~только ты знаешь, как правильно поступить. ~ответы внутри тебя. ~прислушайся к своему «Я». ";
		} else if (iOriginalMirrored == 3) {
			textOriginalMirrored = "рассчитывай на себя, но не отказывайся от помощи со стороны. ~ты все можешь сделать сам, но помощь со стороны поможет приблизить тебя к цели. ~окружающие тебе помогут, но не забывай и про себя. ~делай, как считаешь нужным, но прислушивайся к мнению других. ~не сомневайся в себе, но прислушивайся к другим.  ";
		}

		// This picks the top image and the forecast. Both values below 3 give itog_1, both exactly
		// 3 give itog_3, and any mix gives itog_2. For example, LeftRight 1 with OriginalMirrored
		// 3 falls to the else branch.
		if (iLeftRight < 3 && iOriginalMirrored < 3) {
			textStability = "Прогноз благоприятный, ~Все указывает на успех, ~Удача на твоей стороне, ~Ты достигнешь своих целей, ~Тебя ждет успех, ~Фортуна тебе улыбается, ~Перспективы хорошие, ";
			ivTop.setImageResource(R.drawable.itog_1);
		} else if (iLeftRight == 3 && iOriginalMirrored == 3) {
			textStability = "Прогноз не благоприятный, но ~Не все сейчас в твою пользу, но ~Сейчас не самый подходящий момент, но ~Перспективы не очень хорошие, но ";
			ivTop.setImageResource(R.drawable.itog_3);
		} else {
			textStability = "Прогноз неопределенный, но ~Твои шансы 50х50, но ~Шансы на успех под вопросом, но ~Ответ неоднозначный ,но ~Перспективы неопределенны, ";
			ivTop.setImageResource(R.drawable.itog_2);
		}

		// iPsih stays 0 when all six flags equal arrayIdealFace[0]. It becomes -1 at the first
		// flag that differs.
		iPsih = 0;
		boolean bPsih = arrayIdealFace[0];
		for (int i = 1; i < 6; i++)
			if (arrayIdealFace[i] != bPsih) {
				iPsih = -1;
				break;
			}
		// A strict alternation across the six flags, starting with either true or false, gives 1,
		// and any other mixed pattern gives 2. For example, {true,false,true,false,true,false}
		// gives 1, while {true,true,false,false,false,false} gives 2.
		if (iPsih < 0) {
			if (arrayIdealFace[0] && !arrayIdealFace[1] && arrayIdealFace[2]
					&& !arrayIdealFace[3] && arrayIdealFace[4]
					&& !arrayIdealFace[5]) {
				iPsih = 1;
			} else if (!arrayIdealFace[0] && arrayIdealFace[1]
					&& !arrayIdealFace[2] && arrayIdealFace[3]
					&& !arrayIdealFace[4] && arrayIdealFace[5]) {
				iPsih = 1;
			} else {
				iPsih = 2;
			}
		}
		if (iPsih == 0) {
			textPsih = "действуй немедленно. ~откладывать действия на потом не стоит. ~решайся. ~иди к своей цели. ";
		} else if (iPsih == 1) {
			textPsih = "ты должен выбрать правильный момент для действия! ~только ты решаешь, когда этому действию свершиться! ";
		} else {
			textPsih = "стоит подождать. ~не стоит торопиться с выводами. ~спешка ни к чему. ~хорошо все обдумай. ~взвесь все «за» и «против». ";
		}

		// The second getLucherResult argument picks the phrase set: 0 for the first colour, 1 for
		// the second, and any other value (here 2) for the last.
		ColorMax1 = arrayLucher[0];
		ColorMax2 = arrayLucher[1];
		ColorMin = arrayLucher[2];

		textLucher1 = getLucherResult(ColorMax1, 0);
		textLucher2 = getLucherResult(ColorMax2, 1);
		textLucher8 = getLucherResult(ColorMin, 2);

		// Each list collapses here to one randomly chosen variant, so both the WebViews and the
		// later share text see the same choice.
		textPsih = getTildaString(textPsih);
		textLucher8 = getTildaString(textLucher8);
		textLucher2 = getTildaString(textLucher2);
		textLucher1 = getTildaString(textLucher1);
		textStability = getTildaString(textStability);
		textLeftRight = getTildaString(textLeftRight);
		textOriginalMirrored = getTildaString(textOriginalMirrored);

		// Three WebViews get the fragments joined in a fixed order: forecast then timing, then the
		// last, second and first colour texts, then the two choice texts. The HTML is passed with
		// an explicit UTF-8 encoding.
		WebView webView = findViewById(R.id.webView1);
		// A transparent view matches the transparent body style, so the layout
		// background shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultFontSize(18);
		String htmlText = "<html><body style=\"text-align:left;color:#FEFEFE;background-color:transparent\">"
				+ textStability + textPsih + "</body></Html>";

		webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);

		webView = findViewById(R.id.webView2);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webSettings = webView.getSettings();
		webSettings.setDefaultFontSize(18);
		htmlText = "<html><body style=\"text-align:left;color:#FEFEFE;background-color:transparent\">"
				+ textLucher8 + textLucher2 + textLucher1 + "</body></Html>";

		webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);

		webView = findViewById(R.id.webView3);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webSettings = webView.getSettings();
		webSettings.setDefaultFontSize(18);
		htmlText = "<html><body style=\"text-align:left;color:#FEFEFE;background-color:transparent\">"
				+ textLeftRight + textOriginalMirrored + "</body></Html>";

		webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);

		imageViewOriginal = findViewById(R.id.foto_result_original);

		// The test picture is read from the external storage root, and a missing file leaves the
		// view as the layout sets it. generateFrame has no case for mode 0, so the grid is split
		// but nothing is flipped.
		String fileName = Environment.getExternalStorageDirectory().getPath()
				+ "/fc_lucher_picture.png";
		File imgFile = new File(fileName);
		if (imgFile.exists()) {
			Bitmap myBitmapLeft1 = BitmapFactory.decodeFile(imgFile
					.getAbsolutePath());
			generateBitmap(myBitmapLeft1, 0);
			imageViewOriginal.setImageBitmap(myBitmapLeft1);
		}

		imageViewIdeal = findViewById(R.id.foto_result_ideal);
		imageViewLucher1 = findViewById(R.id.foto_result_lucher1);
		imageViewLucher1Color = findViewById(R.id.foto_result_lucher1color);

		fileName = Environment.getExternalStorageDirectory().getPath()
				+ "/fc_ideal_picture.png";
		File imgFile1 = new File(fileName);
		// The same decoded bitmap is shown in two views. imageViewLucher1 is the base layer that
		// saveImageViewBitmap2 later captures.
		if (imgFile1.exists()) {
			Bitmap myBitmapIdeal = BitmapFactory.decodeFile(imgFile1
					.getAbsolutePath());

			generateBitmap(myBitmapIdeal, 0);

			imageViewIdeal.setImageBitmap(myBitmapIdeal);
			imageViewLucher1.setImageBitmap(myBitmapIdeal);
		}

		// ColorMax1 (0..7) picks the overlay drawn on top of the ideal picture in the saved result
		// image.
		setImageViewBG(imageViewLucher1Color, ColorMax1);	
		
		
    	
    	social_network_vkontakte_avaible = false;
    	social_network_instagram_avaible = false;
    	social_network_facebook_avaible = false;
    	
    	// Handlers are found by MIME type, so two queries are made. The first two apps are looked
    	// for among text/plain senders, and the third among image/jpeg senders. Matching uses
    	// contains on the package name, and publish_and_exit repeats the same lookups, so the
    	// selection and the launch agree.
    	PackageManager pm = getPackageManager();
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        if (resInfo.size() > 0) {
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                
            	if ( packageName.contains("com.vkontakte.android") ) {
            		social_network_vkontakte_avaible = true;			
            	}
            	else if ( packageName.contains("com.facebook.katana") ) {
            		social_network_facebook_avaible = true;
            	}
            }
        }
        sendIntent.setType("image/jpeg");
        resInfo = pm.queryIntentActivities(sendIntent, 0);
        if (resInfo.size() > 0) {
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                
            	if ( packageName.contains("com.instagram.android") ) {
            		social_network_instagram_avaible = true;			
            	}
            }
        }

        button_socialnetwork_vk = findViewById(R.id.button_socialnetwork_vk);
        button_socialnetwork_vk.setEnabled(social_network_vkontakte_avaible);
        
        button_socialnetwork_fb = findViewById(R.id.button_socialnetwork_fb);
        button_socialnetwork_fb.setEnabled(social_network_facebook_avaible);
        
        button_socialnetwork_instagram = findViewById(R.id.button_socialnetwork_instagram);
        button_socialnetwork_instagram.setEnabled(social_network_instagram_avaible);


        
        // All buttons start with the off image. The first available app in index order 0, 1, 2 is
        // preselected and shown as on. If none is available the selection stays -1, and exiting
        // just finishes.
        button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_off);
        button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_off);
        button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_off);
        
        socialnetwork_selected = -1;
        if ( social_network_vkontakte_avaible ) {
    		socialnetwork_selected = 0;
    		button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_on);
        } else if ( social_network_facebook_avaible ) {
        	socialnetwork_selected = 1;
        	button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_on);
        } else if ( social_network_instagram_avaible ) {
        	socialnetwork_selected = 2;
        	button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_on);
        }
        
        
		// This runs the review counter off the main thread. It starts once per onCreate, so each
		// creation of this screen counts as one run.
		BuyOfferTask bot = new BuyOfferTask();
		bot.execute();
		
	}

	// Picks one random variant from a '~'-separated list
	private String getTildaString(String srcStr) {
		// The string is split only when a '~' appears after index 0. A string without one,
		// including the empty string getLucherResult can return, comes back unchanged. For
		// example, "a ~b ~c " splits into "a ", "b ", "c ", and nextInt(3) picks one of them
		// uniformly. A new Random is made on each call.
		String resStr;
		resStr = srcStr;
		if (resStr.indexOf('~') > 0) {
			String parts[] = resStr.split("\\~");
			Random r = new Random();
			int randomIndex = r.nextInt(parts.length);
			resStr = parts[randomIndex];
		}
	
		return resStr;
	}

	/**
	 * This maps colour index 0..7 to drawables l1-l4 and l6-l9. Any other index leaves the view's
	 * image unchanged. The returned string is always empty, and onCreate ignores it.
	 */
	private String setImageViewBG(ImageView imageView, int iMode) {
		String text = "";
		switch (iMode) {
		case 0:
			imageView.setImageResource(R.drawable.l1);
			break;
		case 1:
			imageView.setImageResource(R.drawable.l2);
			break;
		case 2:
			imageView.setImageResource(R.drawable.l3);
			break;
		case 3:
			imageView.setImageResource(R.drawable.l4);
			break;
		case 4:
			imageView.setImageResource(R.drawable.l6);
			break;
		case 5:
			imageView.setImageResource(R.drawable.l7);
			break;
		case 6:
			imageView.setImageResource(R.drawable.l8);
			break;
		case 7:
			imageView.setImageResource(R.drawable.l9);
			break;
		}
		return text;
	}

	/**
	 * iMode is the colour index 0..7 and iColor is the rank: 0 for first choice, 1 for second, any
	 * other value for last. An iMode outside 0..7 returns the empty string. Each branch returns
	 * two '~'-separated variants, except mode 6 at the last rank, which has three.
	 */
	private String getLucherResult(int iMode, int iColor) {
		String text = "";
		switch (iMode) {
		case 0:
			if (iColor == 0) {
				text = "на пути к цели тебе поможет твое спокойствие. ~ отпусти ситуацию и успех придет к тебе. ";
			} else if (iColor == 1) {
				text = "скоро ты будешь хорошо контролировать ситуацию, ~ты располагаешь нужной информацией, чтобы было все под контролем, ";
			} else {
				text = "Остерегайся совершать лишние действия, ~Совершай действия, необходимые в данный момент, ";
			}
			break;
		case 1:
			if (iColor == 0) {
				text = "ты уверен в себе и в этом залог успеха. ~больше уверенности в своих силах, и все получится. ";
			} else if (iColor == 1) {
				text = "твоя настойчивость приведет тебя к успеху, ~не отказывайся от своей цели, ";
			} else {
				text = "Будь осторожнее, сейчас тебе нужно рассчитывать только на себя, ~Обрати внимание на свое внутреннее состояние, сейчас это главное, ";
			}
			break;
		case 2:
			if (iColor == 0) {
				text = "активность и твердость приведут тебя к успеху. ~будь настойчивее в достижении своей цели. ";
			} else if (iColor == 1) {
				text = "не  жалей сил, и цель будет достигнута,  ~нужно собрать волю «в кулак» и действовать, ";
			} else {
				text = "Сейчас тебе не хватает сил, но они  придут  к тебе в случае успеха задуманного, ~В данный момент  ты очень раним, береги себя, ";
			}
			break;
		case 3:
			if (iColor == 0) {
				text = "и конечно же для достижения успеха тебе поможет твой оптимистичный настрой. ~не позволяй дурным мыслям овладеть тобой. ";
			} else if (iColor == 1) {
				text = "помни, что любое твое решение будет верным! Наслаждайся процессом и результатами, ~возможно, сейчас ты переоцениваешь важность происходящего… В любом случае, наслаждайся моментом, ";
			} else {
				text = "Не поддавайся тревоге, расслабься, ~Возможно, у тебя много сомнений, но не стоит поддаваться панике, ";
			}
			break;
		case 4:
			if (iColor == 0) {
				text = "помни, что нешаблонный подход к решению проблемы и богатое воображение это твои друзья, которые помогут тебе в решении всех твоих вопросов. ~не забывай, шаблонные решения тебе сейчас не помогут. Фантазируй! ";
			} else if (iColor == 1) {
				text = "любое твое решение оригинальное и будет  верным, ~ты принимаешь свое решение, и это по-настоящему твое решение, ";
			} else {
				text = "Будь аккуратен в принятии решения ты сейчас чувствителен и очень раним, ~Берегись! О тебе сейчас никто не позаботится, ";
			}
			break;
		case 5:
			if (iColor == 0) {
				text = "возможно, ты себя чувствуешь не готовым к принятию решения, не поддавайся внутренней тревоге! ~верь себе! ";
			} else if (iColor == 1) {
				text = "для получения желаемого результата тебе нужно немного отдохнуть, и переключить свое внимание на что-то другое, ~обрати внимание на окружающий мир, возможно, то что ты ищешь находится рядом с тобой, ";
			} else {
				text = "Для получения желаемого результата тебе нужно немного отдохнуть, и переключить свое внимание на что-то другое, ~Сделай вдох-выдох, силы пригодятся тебе, ";
			}
			break;
		case 6:
			if (iColor == 0) {
				text = "и несмотря на то, что ты  все правильно делаешь, объективная оценка со стороны будет тебе только помощником. ~сейчас твой путь это только твой путь, но обращай внимание на знаки. ";
			} else if (iColor == 1) {
				text = "не сопротивляйся внешним воздействиям, береги свои силы, они тебе нужны в принятии решения, ~попытки контролировать ситуацию лишь приведут к растрате сил, ";
			} else {
				text = "Есть  люди и события, которые поддержат тебя и помогут правильно принять решение, присмотрись, ~Вокруг есть враги и друзья, делай правильный выбор, ~У тебя все необходимые знания и опыт, которые помогут тебе правильно принять решение, ";
			}

			break;
		case 7:
			if (iColor == 0) {
				text = "помни, что сейчас тебе не стоит доверять окружающим. ~сейчас доверять можно только себе. ";
			} else if (iColor == 1) {
				text = "береги свои силы, выбирай самый легкий путь, ~не трать силы напрасно, скоро они тебе понадобятся, ";
			} else {
				text = "Когда задуманное исполнится, ты окажешься по-настоящему на высоте, ~Скажи страхам - Нет и ты обязательно добьешься успеха, ";
			}
			break;
		}

		return text;
	}

	/**
	 * The bitmap is converted to a four-channel Mat, passed through generateFrame, and written
	 * back into the same bitmap. The caller's bitmap object therefore carries the result, and
	 * nothing new is returned.
	 */
	public void generateBitmap(Bitmap bitmap, int iMode) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Mat orig = new Mat(width, height, CvType.CV_8UC4);
		Utils.bitmapToMat(bitmap, orig);
		generateFrame(orig, iMode);
		Utils.matToBitmap(orig, bitmap);
	}

	/**
	 * The image is split into a 3-row by 2-column grid of submats that share pixels with
	 * inputPicture, so a flip into a cell writes straight into the picture. Cell k is row*2 +
	 * column, so even indices are the left half and odd indices the right. Bounds use integer
	 * division: with 301 rows, the rows span 0..100, 100..200 and 200..301. Mode 1 mirrors each
	 * left cell into its right neighbour, mode 2 does the reverse, mode 3 flips the whole image,
	 * and any other mode changes nothing.
	 */
	public void generateFrame(Mat inputPicture, int iMode) {
		final int GRID_SIZE_COLUMNS = 2;
		final int GRID_SIZE_ROWS = 3;
		Mat[] cells = new Mat[GRID_SIZE_ROWS * GRID_SIZE_COLUMNS];
		for (int j = 0; j < GRID_SIZE_COLUMNS; ++j) {
			for (int i = 0; i < GRID_SIZE_ROWS; ++i) {
				int k = i * GRID_SIZE_COLUMNS + j;
				cells[k] = inputPicture.submat(inputPicture.rows() * i
						/ GRID_SIZE_ROWS, (i + 1) * inputPicture.rows()
						/ GRID_SIZE_ROWS, inputPicture.cols() * j
						/ GRID_SIZE_COLUMNS, (j + 1) * inputPicture.cols()
						/ GRID_SIZE_COLUMNS);
			}
		}
		switch (iMode) {
		case 1:
			Core.flip(cells[0], cells[1], 1);
			Core.flip(cells[2], cells[3], 1);
			Core.flip(cells[4], cells[5], 1);
			break;
		case 2:
			Core.flip(cells[1], cells[0], 1);
			Core.flip(cells[3], cells[2], 1);
			Core.flip(cells[5], cells[4], 1);
			break;
		case 3:
			Core.flip(inputPicture, inputPicture, 1);
			break;
		}
	}

	/**
	 * publish_and_exit and onActivityResult both end the activity through this method.
	 */
	public void quit() {
		finish();
	}

	/**
	 * The view is measured unconstrained and laid out at the origin, so the capture has the view's
	 * natural content size rather than its on-screen size. The bitmap is created from the drawing
	 * cache before caching is turned off, which discards the cache.
	 */
	private Bitmap getImageViewBitmap2(ImageView v) {
		v.setDrawingCacheEnabled(true);

		// Without a measure/layout pass the view has a dimension of 0,0
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		v.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false); // clear drawing cache
		return b;
	}

	/**
	 * The view is rendered at its current laid-out size into a new ARGB_8888 bitmap. It must
	 * already have non-zero width and height, because Bitmap.createBitmap rejects zero dimensions.
	 */
	public static Bitmap getImageViewBitmap(View v) {
		Bitmap pageBmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(pageBmp);
		v.draw(c);
		return pageBmp;
	}

	/**
	 * The base view is drawn first and the colour overlay view on top, both at the origin, into a
	 * bitmap sized like the base. The result is written as PNG to the external storage root under
	 * the given name. PNG is lossless, so the quality value 100 does not change the output. A
	 * failure to open the file shows a toast, and failures while writing are ignored.
	 */
	private void saveImageViewBitmap2(String filename) {
		Bitmap bmSrc = getImageViewBitmap(imageViewLucher1);
		Bitmap bmDst = Bitmap.createBitmap(bmSrc.getWidth(),
				bmSrc.getHeight(), bmSrc.getConfig());
		Canvas canvas = new Canvas(bmDst);
		canvas.drawBitmap(bmSrc, 0, 0, null);
		bmSrc = getImageViewBitmap(imageViewLucher1Color);
		canvas.drawBitmap(bmSrc, 0, 0, null);
		OutputStream fOut = null;
		try {
			File root = new File(Environment.getExternalStorageDirectory()
					.getPath());
			File sdImageFile = new File(root, filename);
			Uri.fromFile(sdImageFile);
			fOut = new FileOutputStream(sdImageFile);
		} catch (Exception e) {
			Toast.makeText(this, "Error occured. Please try again later.",
					Toast.LENGTH_SHORT).show();
		}
		try {
			bmDst.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * The save must complete before publish_and_exit, because the share intent attaches the file
	 * written here under this fixed name. Both steps run on the main thread in this order.
	 */
	public void button_exit_Click(View v) {
		pbWait.setVisibility(View.VISIBLE);
		saveImageViewBitmap2("fc_results_picture.png");
		pbWait.setVisibility(View.INVISIBLE);
		publish_and_exit();
	}

	/**
	 * All three click handlers use this toggle. Every image resets to off. Clicking an unselected,
	 * available app selects it, while clicking the selected one or an unavailable one clears the
	 * selection to -1. For example, with index 0 selected, a second click here sets -1 and leaves
	 * every button off.
	 */
	public void button_socialnetwork_vk_Click(View v) {
		button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_off);
		button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_off);
		button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_off);
		
		if ( socialnetwork_selected != 0 && social_network_vkontakte_avaible){
			socialnetwork_selected = 0;
			button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_on);
		} else {
			socialnetwork_selected = -1;
			button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_off);
		}
	}
	
	/**
	 * This is the same toggle as the vk handler, for index 1.
	 */
	public void button_socialnetwork_fb_Click(View v) {
		button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_off);
		button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_off);
		button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_off);
		if ( socialnetwork_selected != 1 && social_network_facebook_avaible){
			socialnetwork_selected = 1;
			button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_on);
		} else {
			socialnetwork_selected = -1;
			button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_off);
		}
	}
	
	/**
	 * This is the same toggle, for index 2.
	 */
	public void button_socialnetwork_instagram_Click(View v) {
		button_socialnetwork_vk.setImageResource(R.drawable.socialnetwork_vk_off);
		button_socialnetwork_fb.setImageResource(R.drawable.socialnetwork_fb_off);
		button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_off);
		if ( socialnetwork_selected != 2 && social_network_instagram_avaible){
			socialnetwork_selected = 2;
			button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_on);
		} else {
			socialnetwork_selected = -1;
			button_socialnetwork_instagram.setImageResource(R.drawable.socialnetwork_instagram_off);
		}
	}
	
	
	/**
	 * -1 means no share target. Values 0, 1 and 2 match the three buttons in order and pick
	 * request code 101, 102 or 103 in publish_and_exit.
	 */
	int socialnetwork_selected = -1;
	
	/**
	 * With a target selected, this builds one ACTION_SEND intent with the subject, the plain text
	 * of the chosen fragments and the saved PNG. It launches that intent on the first matching
	 * handler of the selected app and returns, and the activity finishes later in
	 * onActivityResult. If no handler matches, it returns without finishing and the screen stays
	 * open. With nothing selected, it finishes at once.
	 */
	public void publish_and_exit() {
	    	
	    	if (socialnetwork_selected >= 0){
	    		
	            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	            sharingIntent.setType("text/plain");
	            String shareBody = "Face Control\nhttps://play.google.com/store/apps/details?id=com.example.app\n\n"
	            		+ textStability + textPsih + "\n\n"
	            		+ textLucher8 + textLucher2 + textLucher1 + "\n\n"
	            		+ textLeftRight + textOriginalMirrored;
	            // <br> becomes a newline and <b> tags are dropped, because the text is sent as
	            // plain text, not HTML.
	            shareBody = shareBody.replace("<br>", "\n").replace("<b>", "").replace("</b>", "");
	            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            // setType replaces the earlier text/plain type, so the intent goes out as
	            // image/jpeg, with the text carried in EXTRA_TEXT.
	            sharingIntent.setType("image/jpeg");
	            String fileName = Environment.getExternalStorageDirectory().getPath()
						+ "/fc_results_picture.png";
	            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ fileName));


	    		PackageManager pm = getPackageManager();
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	
		    	// The lookup type matches the detection in onCreate: text/plain for indices 0 and
		    	// 1, image/jpeg for index 2.
		    	if ( socialnetwork_selected < 2 ) {
		    		sendIntent.setType("text/plain");
		    	} else {
		    		sendIntent.setType("image/jpeg");
		    	}
	            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
				if (resInfo.size() > 0) {
					for (int i = 0; i < resInfo.size(); i++) {
						ResolveInfo ri = resInfo.get(i);
						String packageName = ri.activityInfo.packageName;
						if ( packageName.contains("com.vkontakte.android") && ( socialnetwork_selected == 0 ) ) {
							sharingIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							startActivityForResult(sharingIntent, 101);
							return;

						}
						if ( packageName.contains("com.facebook.katana") && ( socialnetwork_selected == 1 ) ) {
							sharingIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							startActivityForResult(sharingIntent, 102);
							return;
							
						}
						// For index 2 only the package is set, so the system picks the activity
						// inside it. The other two indices name the exact resolved activity.
						if ( packageName.contains("com.instagram.android") && ( socialnetwork_selected == 2 ) ) {
							sharingIntent.setPackage("com.instagram.android");
							startActivityForResult(sharingIntent, 103);
							return;
						}
					}
	    		}
				return;
	        } 
	    	
	    	quit();
	    	
	    }
	
	@Override
	public void onResume() {
		super.onResume();
		// initDebug tries to load the OpenCV native libraries bundled in the app. Whatever the
		// outcome, only a log line is written.
		if (!OpenCVLoader.initDebug()) {
			Log.d("FC",
					"Internal OpenCV library not found. Using OpenCV Manager for initialization");
		} else {
			Log.d("FC",
					"OpenCV library found inside package. Using it!");
		}
	}

	/**
	 * This counts runs in SharedPreferences and asks for a review on every third run unless
	 * neverrate is 1. For example, a stored runcounter of 5 becomes 6 and is saved, and 6 % 3 == 0
	 * yields true when neverrate is not 1.
	 */
	class BuyOfferTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			int neverrate = PreferenceManager.getDefaultSharedPreferences(
					DoneActivity.this).getInt("neverrate", 0);
			int runcounter = PreferenceManager.getDefaultSharedPreferences(
					DoneActivity.this).getInt("runcounter", 0);
			runcounter++;
			SavePreferencesIntegerKey("runcounter", runcounter);
			return ((neverrate != 1) && (runcounter % 3 == 0));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder dcbuilder = new AlertDialog.Builder(
								DoneActivity.this);
						dcbuilder
								.setTitle("Отзыв о программе...")
								.setMessage(
										"Если Вам понравилась программа, будем очень признательны, если Вы напишите о ней отзыв в Google Play. Нам будет приятно и полезно знать Ваше мнение, это действительно важно для нас!")
								.setCancelable(false)
								.setPositiveButton("В другой раз",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();

											}
										})
								.setNeutralButton("Больше не напоминать",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												// Storing neverrate = 1 makes doInBackground return
												// false on every later run.
												SavePreferencesIntegerKey(
														"neverrate", 1);
											}
										})
								.setNegativeButton(
										"Оставить отзыв!",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												// Opening the store is posted to the view's queue,
												// so it runs after the dialog is cancelled. The
												// market: scheme is tried first, and if no activity
												// handles it, the same page is opened as a web Uri.
												imageViewOriginal
														.post(new Runnable() {
															public void run() {
																try {
																	startActivity(new Intent(
																			Intent.ACTION_VIEW,
																			Uri.parse("market://details?id=com.example.app")));
																} catch (ActivityNotFoundException anfe) {
																	startActivity(new Intent(
																			Intent.ACTION_VIEW,
																			Uri.parse("http://play.google.com/store/apps/details?id=com.example.app")));
																}
															}
														});
											}
										});
						AlertDialog alert = dcbuilder.create();
						alert.show();
					}
				});
			}
		}
	}
	
	/**
	 * This runs the same save-then-publish sequence as button_exit_Click, with the progress bar
	 * shown in onPreExecute. doInBackground does no work, so the save still runs on the main
	 * thread in onPostExecute.
	 */
	class SaveBitmapTask2 extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWait.setVisibility(View.VISIBLE);
		}			

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			saveImageViewBitmap2("fc_results_picture.png");
			pbWait.setVisibility(View.INVISIBLE);
			publish_and_exit();
		}

	}
	

	/**
	 * Any result from the share activity, including cancellation, ends this screen. The request
	 * code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		quit();
	}

}
