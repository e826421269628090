package com.zenmevo.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Bold heading in the primary colour that opens a group of form fields. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
}

/** The gap between two form fields. */
@Composable
fun FormSpacer() {
    Spacer(Modifier.height(12.dp))
}

/** One value out of options; the field shows value as it is, even when it is not an option. */
@Composable
fun DropdownField(label: String, options: List<String>, value: String, onValueChange: (String) -> Unit) {
    MenuField(label, value) { close ->
        options.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = { close(); onValueChange(option) })
        }
    }
}

/** Any number of options; a pick toggles the option and keeps the menu open. */
@Composable
fun MultiSelectField(label: String, options: List<String>, selected: List<String>, onSelectionChange: (List<String>) -> Unit) {
    MenuField(label, selected.joinToString(", ")) {
        options.forEach { option ->
            val checked = option in selected
            DropdownMenuItem(
                text = { Text(option) },
                onClick = { onSelectionChange(if (checked) selected - option else selected + option) },
                leadingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
            )
        }
    }
}

/** A read-only outlined field labelled label that opens menu below it; menu gets a close action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuField(label: String, text: String, menu: @Composable ColumnScope.(close: () -> Unit) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = text,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            menu { expanded = false }
        }
    }
}
