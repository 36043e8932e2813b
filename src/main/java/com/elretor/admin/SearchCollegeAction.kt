/*
 * Checks the entered college name against the loaded college list on the IO dispatcher. On a match
 * it saves the name and the college's sub-domain to the data store, then opens the main screen.
 * Otherwise it raises the error flag.
 */
package com.elretor.admin

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SearchCollegeAction(
    private val collegesAndLogosList: SnapshotStateList<GetCollegeActivity.CollegeNameAndLogo>,
    private val activity: GetCollegeActivity,
    private val collegeName: MutableState<String>,
    private val showAlert: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        GlobalScope.launch(Dispatchers.IO) {
            var collegeExists = false
            var mainLogo = false
            collegesAndLogosList.forEach {
                // The comparison is exact and case-sensitive against the trimmed input, while the
                // name saved below is the untrimmed value.
                if (it.collegeName == collegeName.value.trim()) {
                    collegeExists = true
                    mainLogo = it.logoChange ?: false
                }
            }
            if (collegeExists) {
                GlobalScope.launch {
                    activity.dataStoreManager.saveToDataStore(DataStoreManager.COLLEGE_NAME, collegeName.value)
                    activity.dataStoreManager.saveToDataStore(
                        DataStoreManager.SUB_DOMAIN,
                        collegesAndLogosList.find {
                            it.collegeName == collegeName.value.trim()
                        }?.subDomain ?: ""
                    )
                }.join()

                // Awaited, so both saves are done when MainActivity starts and reads them.
                activity.startActivity(Intent(activity, MainActivity::class.java))
            } else {
                // An unmatched name leaves the data store untouched and only raises the alert.
                CollegeNameError.setError(showAlert, true)
            }
        }
    }
}
