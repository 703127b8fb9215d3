/*
 * Shows a padded column with a labelled single-line title field and a labelled multi-line
 * description field, both read from the shared draft. Each edit goes through an action that copies
 * the draft with the new text, so both fields redisplay from that state rather than holding text
 * of their own.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.ui.components.FieldLabel

@Composable
internal fun ColumnScope.TaskEditorPanel(draft: MutableState<TaskDraft>) {
    Column(
        modifier = Modifier
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FieldLabel("标题")
        Spacer(Modifier.height(6.dp))
        InputBox(
            value = draft.value.title,
            placeholder = "要做点什么？",
            onValueChange = TitleChangedAction(draft),
            maxLength = 15,
        )
        // A 12 dp gap separates the two fields, twice the 6 dp gap under each label.
        Spacer(Modifier.height(12.dp))
        FieldLabel("描述")
        Spacer(Modifier.height(6.dp))
        InputBox(
            value = draft.value.description,
            placeholder = "补充说明（可选）",
            onValueChange = DescriptionChangedAction(draft),
            singleLine = false,
            height = 66.dp,
        )
    }
}
