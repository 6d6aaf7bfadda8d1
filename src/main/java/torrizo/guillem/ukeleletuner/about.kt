package torrizo.guillem.ukeleletuner

import androidx.fragment.app.Fragment

/**
 * The third page: its two buttons call MainActivity.onLink and onShare through android:onClick.
 */
class about : Fragment(R.layout.fragment_about)
