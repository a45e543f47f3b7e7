/*
 * Shows a list of language codes, each row labelled with that language's name written in the
 * language itself, and ticks the row whose code equals the selected one. A tap sends that row's
 * code out through the subject behind languageClicks. Each setter replaces its state and redraws
 * the whole list, so the two can be called in any order.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LanguageItemBinding
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/** The languages to pick from, each in its own language, the selected one ticked. */
class LanguageAdapter(private val activity: Activity) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    private var languages: List<String> = emptyList()
    private var selectedLanguage = ""
    private val clicks = PublishSubject.create<String>()

    /** The language code of each tapped row. */
    val languageClicks: Observable<String> = clicks

    fun setSelectedLanguage(language: String) {
        selectedLanguage = language
        notifyDataSetChanged()
    }

    fun setLanguages(languages: List<String>) {
        this.languages = languages
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LanguageViewHolder(LanguageItemBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = languages[position]
        val locale = Locale(language)
        // The name is given in its own locale and its first letter is upper-cased by that locale's
        // rules, so "de" shows as "Deutsch".
        holder.binding.language.text = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        // INVISIBLE keeps the tick's space, so the row text lines up whether or not the row is
        // ticked.
        holder.binding.selected.visibility = if (language == selectedLanguage) View.VISIBLE else View.INVISIBLE
        // The listener captures this row's code, so a recycled holder sends the code of the
        // position it was last bound to.
        holder.binding.root.setOnClickListener { clicks.onNext(language) }
    }

    override fun getItemCount() = languages.size

    class LanguageViewHolder(val binding: LanguageItemBinding) : RecyclerView.ViewHolder(binding.root)
}
