/*
 * Builds the admin screen where a user finds an institution by name, shown by an activity that
 * supplies its network check and its list composable. Compose state objects are held with
 * remember: the search text, a filter flag, an alert flag, the online flag and a seeded observable
 * list of institutions. The text field, the list composable and the search button all receive
 * these same state objects, so a change made through any one of them recomposes the whole screen.
 * A blocking dialog is drawn over everything while the online flag is false.
 */
package com.elretor.admin

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GetCollegeActivityContent(activity: GetCollegeActivity) {
    // Because of remember, the connectivity check runs only on first composition; later
    // recompositions keep the stored value until code holding this state writes to it, such as the
    // retry button below.
    val isOnline = remember { mutableStateOf(activity.isNetworkConnectionAvailable()) }
    // The same state is read by the text field, handed to ItemList and to SearchCollegeAction, so
    // each of them sees the current query.
    val searchText = remember { mutableStateOf("") }
    // Starts false and is shared only between the text-change handler and ItemList.
    val hasFilter = remember { mutableStateOf(false) }
    // Seeded once per composition with fixed entries, each a display name, a drawable, a flag and
    // a lowercase string passed as given. Being a snapshot state list, any add or remove done by
    // the composables that receive it recomposes this screen.
    val colleges = remember { mutableStateListOf<GetCollegeActivity.CollegeNameAndLogo>(
        GetCollegeActivity.CollegeNameAndLogo("Admin", R.drawable.elretor, true, "admin"),
        GetCollegeActivity.CollegeNameAndLogo("Bhashyam", R.drawable.bhashyam, true, "bhashyamadmin"),
        GetCollegeActivity.CollegeNameAndLogo("TIRUMALA", R.drawable.tirumala_mini, true, "tirumalaadmin"),
        GetCollegeActivity.CollegeNameAndLogo("KLE", R.drawable.kle, true, "kleadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Agastya", R.drawable.agastya, true, "agastyaadmin"),
        GetCollegeActivity.CollegeNameAndLogo("SR Group", R.drawable.srclg, true, "srgroup"),
        GetCollegeActivity.CollegeNameAndLogo("MIITY", R.drawable.miity, true, "miityadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Sriabhida KP", R.drawable.sriabhidakp, true, "sriabhidaadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Valley Oak", R.drawable.valleyoak, true, "valleyoakadmin"),
        GetCollegeActivity.CollegeNameAndLogo("SCJC", R.drawable.elretor, false, "scjcadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Sanskriti", R.drawable.sanskriti, true, "sanskritiadmin"),
        GetCollegeActivity.CollegeNameAndLogo("VIITJEE", R.drawable.viitjee, true, "viitjeeadmin"),
        GetCollegeActivity.CollegeNameAndLogo("AIAT", R.drawable.elretor, false, "aiatadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Turito", R.drawable.turito, false, "turitoadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Ligadepatil", R.drawable.ligadepatil, true, "lpjcadmin"),
        GetCollegeActivity.CollegeNameAndLogo("EDIFY", R.drawable.edify_logo, true, "edifyadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Vinner's Olympiad", R.drawable.vinners_logo, true, "vosadmin"),
        GetCollegeActivity.CollegeNameAndLogo("PineGrove", R.drawable.pinegrove, true, "pinegroveadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Sriabhida Attapur", R.drawable.sriabhida_attapur, true, "sriabhidaattapuradmin"),
        GetCollegeActivity.CollegeNameAndLogo("YBRANT", R.drawable.ybrant, true, "ybrantadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Vijna", R.drawable.vijna, true, "vijnaadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Neutrino academy", R.drawable.neutrinoacademy, true, "neutrinoadmin"),
        GetCollegeActivity.CollegeNameAndLogo("AYATI", R.drawable.ayati, true, "ayatiadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Sundar Academy", R.drawable.sundar, true, "sundaradmin"),
        GetCollegeActivity.CollegeNameAndLogo("Cognizant", R.drawable.cognizant, true, "cognizantadmin"),
        GetCollegeActivity.CollegeNameAndLogo("METAMIND", R.drawable.metamind, true, "metamindadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Motion Academy", R.drawable.motion, true, "motionadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Arastu", R.drawable.arastu, true, "arastuadmin"),
        GetCollegeActivity.CollegeNameAndLogo("Excellencia", R.drawable.excellencia, true, "excellenciaadmin")
    ) }
    val showAlert = remember { mutableStateOf(false) }

    // The list starts non-empty and nothing in this function removes entries, so the spinner shows
    // only after code that received the list has emptied it.
    if (colleges.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp), color = Color(AndroidColor.parseColor("#08C5A7")))
        }
    } else {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This fixed 200 dp gap sits above the logo row, so the form's vertical position does
            // not depend on the screen height.
            Spacer(modifier = Modifier.height(200.dp))

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Image(
                    painter = painterResource(id = R.drawable.elretor),
                    contentDescription = "",
                    modifier = Modifier.width(70.dp)
                )
                Text(text = "Elretor", fontSize = 50.sp)
                Spacer(modifier = Modifier.width(20.dp))
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Both indicator colours are transparent because the outline comes from the border
            // modifier on the field; an indicator line would otherwise be drawn inside that
            // border.
            val textFieldColors = TextFieldDefaults.textFieldColors(
                textColor = Color.Black,
                backgroundColor = Color.White,
                cursorColor = Color(AndroidColor.parseColor("#08C5A7")),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedLabelColor = Color(AndroidColor.parseColor("#08C5A7")),
                unfocusedLabelColor = Color(AndroidColor.parseColor("#08C5A7"))
            )

            // A new handler is built on every recomposition, but it works only through the three
            // state objects, so no input is lost between rebuilds.
            TextField(
                value = searchText.value,
                onValueChange = CollegeSelectedHandler(searchText, hasFilter, showAlert),
                modifier = Modifier.border(
                    BorderStroke(2.dp, Color(AndroidColor.parseColor("#08C5A7"))),
                    RoundedCornerShape(8.dp)
                ).width(300.dp),
                label = { Text(text = "School/College/Institute Name") },
                colors = textFieldColors
            )

            // The error text and the list are exclusive: while showAlert is true, ItemList is not
            // composed at all, so it can show no suggestions.
            if (showAlert.value) {
                Text(
                    text = "Please check the college name!",
                    color = Color.Red
                )
            } else {
                // ItemList gets the live state objects rather than their values, so it can both
                // filter by the current text and write back to it.
                activity.ItemList(searchText, hasFilter, colleges)
            }

            Spacer(modifier = Modifier.height(30.dp))

            // The click action gets the list, the activity and the two states it may read or set;
            // setting showAlert here switches the area above from the list to the error text.
            Button(
                onClick = SearchCollegeAction(colleges, activity, searchText, showAlert),
                modifier = Modifier.width(300.dp).height(50.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(AndroidColor.parseColor("#08C5A7")))
            ) {
                Text(text = "Search", color = Color.White)
            }
        }
    }

    // Shown while no network connection is available
    if (!isOnline.value) {
        // The dialog is composed after both branches above, so it covers either the spinner or the
        // form. The retry button's returned composable is invoked inside the confirm slot, and it
        // has the online state, which lets it clear the dialog.
        AlertDialog(
            onDismissRequest = NoAction,
            confirmButton = { RetryButton(activity, isOnline)() },
            title = GetCollegeActivityTexts.noInternetTitle,
            text = GetCollegeActivityTexts.noInternetMessage
        )
    }
}
