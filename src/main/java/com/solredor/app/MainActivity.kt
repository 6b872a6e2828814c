/*
 * Shows the Compose screens around one view model and turns their file requests into system
 * document pickers. Import passes every chosen URI straight to the view model. Open and save work
 * in two steps: onPickFile stores its action in onPicked and onSaveFile stores the file in
 * fileToSave, then each launches its picker, and the picker's result callback reads that stored
 * value.
 */
package com.solredor.app

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.solredor.app.ui.SolreDorApp
import com.solredor.app.ui.SolreDorViewModel
import com.solredor.app.ui.importUris
import java.io.File

/**
 * Hosts the screens and the system pickers: files to import or open, and the place where a file a
 * job hands back (backup, exports) is saved.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: SolreDorViewModel by viewModels {
        SolreDorViewModel.factory((application as SolreDorApplication).repository)
    }
    private var onPicked: (Uri) -> Unit = {}
    private var fileToSave: File? = null

    /**
     * The three launchers are created as property initializers, before the activity starts, which
     * the result API requires. A cancelled import yields an empty list and is ignored.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.importUris(uris)
    }
    private val openLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onPicked)
    }
    private val saveLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = fileToSave ?: return@registerForActivityResult
        // A null URI means the save picker was cancelled. Otherwise the file's bytes are copied
        // into the chosen document, and both streams are closed through use.
        if (uri != null) contentResolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SolreDorApp(
                    viewModel,
                    onImport = { importLauncher.launch(arrayOf("*/*")) },
                    onPickFile = { types, action -> onPicked = action; openLauncher.launch(types) },
                    onSaveFile = { file -> fileToSave = file; saveLauncher.launch(file.name) },
                )
            }
        }
    }
}
