package flags

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkomaha.R

/** The flag shown on a country button: one plain placeholder for every country. */
fun countryFlagDrawable(context: Context, iso: String): Drawable? = ContextCompat.getDrawable(context, R.drawable.country_flag)
