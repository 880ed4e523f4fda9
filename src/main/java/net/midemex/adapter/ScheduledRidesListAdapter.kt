package net.midemex.adapter

import android.app.Activity
import net.midemex.enums.RidesType
import net.midemex.model.RidesModel

/**
 * Rows of the user's scheduled rides, without the shared list's buttons; a tap on the row runs
 * onClick.
 */
class ScheduledRidesListAdapter(
    rides: List<RidesModel>,
    activity: Activity,
    onClick: (RidesModel) -> Unit,
    onSecond: (RidesModel) -> Unit,
    onThird: (RidesModel) -> Unit
) : RidesListAdapter(rides, activity, RidesType.SCHEDULED, "", onClick, onSecond, onThird)
