/*
 * Splits a newest-first list of fuel records into consumption segments between consecutive
 * full-tank fills and classifies each one as Counted, Gap or Ignored. Only Counted segments become
 * trend points with litres per 100 km and cost per km. The other functions support the UI around
 * those segments: which banners and long-press actions a segment gets, and a catch-up flow. That
 * flow suggests a mileage and time midway between two fills, keeps mileage jots inside that open
 * window, and fills in a missing volume or price from the last known unit price. Ignored segments
 * live in a caller-owned mutable list of record-id pairs that ignore, unignore and prune edit in
 * place, reporting whether it changed, and buildFuelSegments reads that list.
 */
package ren.ahren.motomaintenance

const val FUEL_IGNORE_REQUIRES_CONFIRM = true
const val FUEL_IGNORE_USES_LONG_PRESS = true
const val FUEL_IGNORE_USES_TEXT_LINK = false
const val FUEL_UNIGNORE_ENTRY_ENABLED = true

/**
 * Only full-tank fills with a positive volume close a segment; partial or zero-volume records sit
 * inside the window between two endpoints.
 */
fun isFuelEconomyEndpoint(record: FuelRecord): Boolean = record.tankFull && record.liters > 0

/**
 * Builds the segments and keeps only the Counted ones as chart points, passing mileageRecords and
 * ignoredSegments through unchanged.
 */
fun buildFuelTrendPoints(
    recordsNewestFirst: List<FuelRecord>,
    mileageRecords: List<MileageRecord> = emptyList(),
    ignoredSegments: Collection<IgnoredFuelSegment> = emptyList(),
): List<FuelTrendPoint> = countedFuelTrendPoints(
    buildFuelSegments(recordsNewestFirst, mileageRecords, ignoredSegments),
)

/** Charts only fully accounted (Counted) segments; Gap/Ignored stay off the trend. */
fun countedFuelTrendPoints(segments: List<FuelSegment>): List<FuelTrendPoint> =
    segments.mapNotNull { it.toCountedTrendPoint() }

fun buildFuelSegments(
    recordsNewestFirst: List<FuelRecord>,
    mileageRecords: List<MileageRecord> = emptyList(),
    ignoredSegments: Collection<IgnoredFuelSegment> = emptyList(),
): List<FuelSegment> {
    // These are indices into recordsNewestFirst of every endpoint, in ascending order, so each
    // adjacent pair reads as (newer, older).
    val endpointIndices = recordsNewestFirst.indices.filter { index ->
        isFuelEconomyEndpoint(recordsNewestFirst[index])
    }
    // Segments are produced newest first and returned reversed, oldest first, as a view over the
    // mapped list.
    return endpointIndices
        .zipWithNext()
        .mapNotNull { (newerIndex, olderIndex) ->
            val newer = recordsNewestFirst[newerIndex]
            val older = recordsNewestFirst[olderIndex]
            // A non-positive distance, where the odometer is equal or going backwards, yields no
            // segment at all, so it neither charts nor shows as a gap and never divides by zero
            // later.
            val distanceKm = newer.mileageKm - older.mileageKm
            if (distanceKm <= 0) {
                null
            } else {
                // The window runs from the newer endpoint up to but not including the older one.
                // Example: A full at 1300 km, B partial at 1200 km and C full at 1000 km give
                // window [A, B] over 300 km, marked Gap because B sits inside; without B the
                // window is [A] and the segment is Counted.
                val windowFills = recordsNewestFirst.subList(newerIndex, olderIndex)
                val kind = when {
                    // A user ignore takes precedence over Gap, so an interrupted window can still
                    // be hidden.
                    ignoredSegments.any { it.matches(older.id, newer.id) } -> FuelSegmentKind.Ignored
                    windowFills.size > 1 -> FuelSegmentKind.Gap
                    else -> FuelSegmentKind.Counted
                }
                FuelSegment(
                    older = older,
                    newer = newer,
                    windowFills = windowFills,
                    kind = kind,
                    reason = when (kind) {
                        FuelSegmentKind.Counted -> null
                        FuelSegmentKind.Gap -> FuelGapReason.Interrupted
                        FuelSegmentKind.Ignored -> FuelGapReason.IgnoredByUser
                    },
                )
            }
        }
        .asReversed()
}

/**
 * True when any mileage jot of the newer fill's motorcycle lies strictly between the two fills'
 * odometers.
 */
fun mileageJotInFuelWindow(
    mileageRecords: List<MileageRecord>,
    older: FuelRecord,
    newer: FuelRecord,
): Boolean = mileageRecords.any { record ->
    record.motorcycleId == newer.motorcycleId &&
        mileageInCatchUpWindow(record.mileageKm, older.mileageKm, newer.mileageKm)
}

/**
 * When true, a catch-up jot mileage must fall inside the fuel window; when false, any figure is accepted.
 */
fun fuelCatchUpRejectsOutsideWindow(): Boolean = false

fun mileageInCatchUpWindow(
    mileageKm: Int,
    olderMileageKm: Int,
    newerMileageKm: Int,
): Boolean {
    // The bounds are ordered first, so argument order does not matter, and both ends are excluded:
    // for 1000 and 1300, both 1000 and 1300 fall outside while 1001 falls inside.
    val lo = minOf(olderMileageKm, newerMileageKm)
    val hi = maxOf(olderMileageKm, newerMileageKm)
    return mileageKm > lo && mileageKm < hi
}

fun FuelSegment.toCatchUpContext(): FuelCatchUpContext = FuelCatchUpContext(
    olderRecordId = older.id,
    newerRecordId = newer.id,
    olderMileageKm = older.mileageKm,
    newerMileageKm = newer.mileageKm,
    olderCreatedAt = older.createdAt,
    newerCreatedAt = newer.createdAt,
)

/** Arithmetic mean of the bracketing fuel-jot odometers. */
fun suggestedCatchUpMileageKm(context: FuelCatchUpContext): Int =
    (context.olderMileageKm + context.newerMileageKm) / 2

/** Arithmetic mean of the bracketing fuel-jot timestamps. */
fun suggestedCatchUpCreatedAt(context: FuelCatchUpContext): Long =
    (context.olderCreatedAt + context.newerCreatedAt) / 2

/**
 * Runs the same open-interval check against the odometers stored in a catch-up context.
 */
fun mileageInCatchUpWindow(mileageKm: Int, context: FuelCatchUpContext): Boolean =
    mileageInCatchUpWindow(
        mileageKm = mileageKm,
        olderMileageKm = context.olderMileageKm,
        newerMileageKm = context.newerMileageKm,
    )

fun FuelSegment.toCountedTrendPoint(): FuelTrendPoint? {
    if (kind != FuelSegmentKind.Counted) return null
    // Litres are summed over every fill in the window, not just the newer endpoint: 12 L over 300
    // km gives (12 / 300) * 100 = 4.0 L/100 km.
    val windowLiters = windowFills.sumOf { it.liters }
    // Cost is computed in the newer fill's currency, and showsCostPerKm is decided from the same
    // fills and currency.
    val windowFillCost = sameCurrencyFillCost(windowFills, newer.currency)
    return FuelTrendPoint(
        newerRecordId = newer.id,
        createdAt = newer.createdAt,
        mileageKm = newer.mileageKm,
        distanceKm = distanceKm,
        liters = windowLiters,
        totalPrice = windowFillCost,
        gasType = newer.gasType,
        currency = newer.currency,
        lPer100Km = (windowLiters / distanceKm) * 100.0,
        costPerKm = windowFillCost / distanceKm,
        showsCostPerKm = showsFuelTrendCostPerKm(windowFills, newer.currency),
    )
}

/**
 * Picks the segment whose newer fill has the latest createdAt rather than relying on list order;
 * an empty list gives false.
 */
fun newestFuelSegmentIsGap(segments: List<FuelSegment>): Boolean =
    segments.maxByOrNull { it.newer.createdAt }?.kind == FuelSegmentKind.Gap

/**
 * Ignored segments suppress the insight even when a trend point exists.
 */
fun showsFuelIntervalInsight(hasTrendPoint: Boolean, kind: FuelSegmentKind?): Boolean =
    hasTrendPoint && kind != FuelSegmentKind.Ignored

/**
 * Returns false for every kind.
 */
fun showsFuelIgnoredPlaceholder(kind: FuelSegmentKind?): Boolean = false

fun showsFuelGapBanner(kind: FuelSegmentKind?): Boolean =
    kind == FuelSegmentKind.Gap

/**
 * Only Ignored segments get the combined unignore-or-delete option; every other kind, null
 * included, gets plain delete.
 */
fun fuelCardLongPressKind(segmentKind: FuelSegmentKind?): FuelCardLongPressKind =
    if (segmentKind == FuelSegmentKind.Ignored) {
        FuelCardLongPressKind.UnignoreOrDelete
    } else {
        FuelCardLongPressKind.Delete
    }

/**
 * Delete is offered for every kind.
 */
fun fuelCardLongPressIncludesDelete(kind: FuelCardLongPressKind): Boolean = true

fun fuelCardLongPressIncludesUnignore(kind: FuelCardLongPressKind): Boolean =
    kind == FuelCardLongPressKind.UnignoreOrDelete

/**
 * A chooser appears only for the kind that carries both unignore and delete.
 */
fun fuelCardLongPressShowsChooser(kind: FuelCardLongPressKind): Boolean =
    kind == FuelCardLongPressKind.UnignoreOrDelete

/**
 * The unignore confirmation reuses the delete dialog copy type, titled with the ignored-segment
 * label.
 */
internal fun unignoreFuelSegmentConfirmationCopy(copy: AppCopy): DeleteConfirmationCopy =
    DeleteConfirmationCopy(
        title = copy.ignoredFuelSegmentLabel(),
        message = copy.unignoreFuelSegmentConfirmMessage(),
    )

internal fun ignoreFuelSegmentConfirmationCopy(copy: AppCopy): DeleteConfirmationCopy =
    DeleteConfirmationCopy(
        title = copy.ignoreFuelSegmentCta(),
        message = copy.ignoreFuelSegmentConfirmMessage(),
    )

/**
 * Mileage-only jots of one motorcycle, newest first, at most [limit]. A null motorcycle has none.
 */
fun pendingMileageCandidates(
    records: List<MileageRecord>,
    motorcycleId: String?,
    limit: Int,
): List<MileageRecord> = records
    .filter { it.motorcycleId == motorcycleId }
    .sortedByDescending { it.createdAt }
    .take(limit)

fun pendingMileageForCatchUp(
    records: List<MileageRecord>,
    motorcycleId: String?,
    window: FuelCatchUpContext?,
    limit: Int = 5,
): List<MileageRecord> {
    // Matching jots are fetched uncapped so the window filter runs before the limit; capping first
    // could drop in-window jots.
    val candidates = pendingMileageCandidates(records, motorcycleId, Int.MAX_VALUE)
    val filtered = if (window == null) {
        candidates
    } else {
        candidates.filter { mileageInCatchUpWindow(it.mileageKm, window) }
    }
    return filtered.take(limit)
}

/**
 * Formats the window's low and high mileage per the user's distance settings as a dash-separated
 * range for the hint.
 */
fun fuelCatchUpWindowHint(context: FuelCatchUpContext, copy: AppCopy, settings: AppSettings): String =
    copy.fuelCatchUpWindowHint(
        "${formatDistance(context.lowMileageKm, settings)} – " +
            formatDistance(context.highMileageKm, settings),
    )

/** Returns null when the mileage may be saved; an empty string blocks saving. */
fun fuelCatchUpMileageBlockingError(
    mileageKm: Int?,
    window: FuelCatchUpContext?,
): String? {
    if (window == null || mileageKm == null) return null
    // While fuelCatchUpRejectsOutsideWindow returns false, the function exits here and no mileage
    // is blocked.
    if (!fuelCatchUpRejectsOutsideWindow()) return null
    return if (mileageInCatchUpWindow(mileageKm, window)) {
        null
    } else {
        ""
    }
}

/**
 * Unit price of the newest usable fill: same bike, gas type and currency first,
 * then same currency, then any.
 */
fun lastKnownUnitPrice(
    recordsNewestFirst: List<FuelRecord>,
    motorcycleId: String? = null,
    gasType: String? = null,
    currency: CurrencyUnit? = null,
): Double? {
    // Fills with estimated litres, or with a non-positive volume or price, are skipped so the
    // division below has a positive divisor; a null motorcycleId accepts every bike.
    val candidates = recordsNewestFirst.filter { record ->
        (motorcycleId == null || record.motorcycleId == motorcycleId) &&
            record.liters > 0 &&
            record.totalPrice > 0 &&
            !record.litersEstimated
    }
    // The fallback order is gas type plus currency, then currency alone, then the newest
    // candidate; a null gasType or currency matches only records holding null there.
    val preferred = candidates.firstOrNull {
        it.gasType == gasType && it.currency == currency
    } ?: candidates.firstOrNull { it.currency == currency }
        ?: candidates.firstOrNull()
        ?: return null
    // Example: 40.0 paid for 20.0 L gives 2.0 per litre.
    return preferred.totalPrice / preferred.liters
}

fun resolveFuelCatchUp(
    volumeText: String,
    priceText: String,
    liters: Double?,
    totalPrice: Double?,
    unitPrice: Double?,
): FuelCatchUpResolution? {
    // Volume counts only when its text is non-blank and parses to a positive number; price needs
    // non-blank text and a parsed value, with no sign check.
    val hasVolume = volumeText.isNotBlank() && liters != null && liters > 0
    val hasPrice = priceText.isNotBlank() && totalPrice != null
    return when {
        // With neither value given, the entry records mileage only.
        !hasVolume && !hasPrice -> FuelCatchUpResolution(
            mileageOnly = true,
        )
        hasVolume && hasPrice -> FuelCatchUpResolution(
            liters = liters,
            totalPrice = totalPrice,
        )
        hasPrice && !hasVolume -> {
            // With price only, litres are estimated from the unit price, e.g. 30.0 / 1.5 = 20.0 L;
            // without a positive unit price nothing resolves and null is returned.
            val unit = unitPrice?.takeIf { it > 0 } ?: return null
            FuelCatchUpResolution(
                liters = totalPrice / unit,
                totalPrice = totalPrice,
                litersEstimated = true,
            )
        }
        hasVolume && !hasPrice -> {
            // With volume only, the price is estimated, e.g. 10.0 L × 1.5 = 15.0.
            val unit = unitPrice?.takeIf { it > 0 } ?: return null
            FuelCatchUpResolution(
                liters = liters,
                totalPrice = unit * liters,
                totalPriceEstimated = true,
            )
        }
        else -> null
    }
}

fun confirmIgnoreFuelSegment(
    ignored: MutableList<IgnoredFuelSegment>,
    olderRecordId: String,
    newerRecordId: String,
    confirmed: Boolean,
): Boolean {
    // An unconfirmed request leaves the list untouched and reports no change.
    if (!confirmed) return false
    return ignoreFuelSegment(ignored, olderRecordId, newerRecordId)
}

fun ignoreFuelSegment(
    ignored: MutableList<IgnoredFuelSegment>,
    olderRecordId: String,
    newerRecordId: String,
): Boolean {
    // Adding is skipped when an entry already matches the pair, so the return value tells whether
    // the list changed.
    if (ignored.any { it.matches(olderRecordId, newerRecordId) }) return false
    ignored.add(IgnoredFuelSegment(olderRecordId, newerRecordId))
    return true
}

/**
 * Removes every matching entry and returns true if at least one was removed.
 */
fun unignoreFuelSegment(
    ignored: MutableList<IgnoredFuelSegment>,
    olderRecordId: String,
    newerRecordId: String,
): Boolean = ignored.removeAll { it.matches(olderRecordId, newerRecordId) }

/**
 * Drops entries whose older or newer id is missing from remainingFuelIds, returning true if any
 * were dropped.
 */
fun pruneIgnoredFuelSegments(
    ignored: MutableList<IgnoredFuelSegment>,
    remainingFuelIds: Set<String>,
): Boolean = ignored.removeAll { segment ->
    segment.olderRecordId !in remainingFuelIds || segment.newerRecordId !in remainingFuelIds
}
