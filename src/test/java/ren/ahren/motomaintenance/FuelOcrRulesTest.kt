/*
 * Checks FuelOcrService.parse on lists of recognized text lines, and applyFuelOcrResult on Compose
 * state, without any image. Each parse test feeds lines as they might come from a receipt, a pump
 * display or a payment screen, then asserts the values, scene, source and warning picked out. The
 * day helper reduces a result's millis to year, month and day in the default calendar, so dates
 * compare independently of the time. The last test writes a result into a draft in the form's own
 * units and checks that the pending result is cleared.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.mutableStateOf
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ren.ahren.motomaintenance.ocr.FuelOcrResult
import ren.ahren.motomaintenance.ocr.FuelOcrService
import ren.ahren.motomaintenance.ocr.FuelOcrValue
import ren.ahren.motomaintenance.ocr.OCR_SCENE_CLOUD_FILL
import ren.ahren.motomaintenance.ocr.OCR_SCENE_ORDER
import ren.ahren.motomaintenance.ocr.OCR_SCENE_PUMP
import ren.ahren.motomaintenance.ocr.OCR_SOURCE_CROSS_CHECKED
import ren.ahren.motomaintenance.ocr.OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE
import ren.ahren.motomaintenance.ocr.OCR_WARNING_TOTAL_MISMATCH
import ren.ahren.motomaintenance.ocr.fuelOcrConfirmScanTypeLabel
import ren.ahren.motomaintenance.ocr.ocrValidationWarningLabel

/** The receipt parse rules that the scan rests on, and how a result is written into the form. */
@RunWith(RobolectricTestRunner::class)
class FuelOcrRulesTest {
    /**
     * A missing date fails the test at !!; the month gets 1 added because Calendar counts months
     * from zero.
     */
    private fun day(millis: Long?): List<Int> = Calendar.getInstance().apply { timeInMillis = millis!! }
        .let { listOf(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }

    @Test
    fun aChineseReceiptTableIsReadAndItsPromotionAndOrderNumberAreSkipped() {
        // The order number and the promotion amount must not be taken as prices; the full-width
        // digits in the grade line still read as 92.
        val result = FuelOcrService.parse(
            listOf("加油小票", "订单号 202405181234567", "油品 单价 数量 金额", "９２#汽油 7.50 20.00 150.00", "优惠金额 10.00", "2024年5月18日 08:30"),
        )
        // The table row yields 7.50 × 20.00 = 150.00, which agrees with the total, so no warning
        // is raised.
        assertEquals(listOf(7.5, 20.0, 150.0), listOf(result.unitPrice?.value, result.liters?.value, result.totalPrice?.value))
        assertEquals("92", result.gasType?.value)
        assertEquals(listOf(2024, 5, 18), day(result.dateMillis?.value))
        // No line carries a mileage, so none is reported.
        assertNull(result.mileageKm)
        assertNull(result.validationWarning)
    }

    @Test
    fun usGallonsAndPerGallonPricesBecomeLitersAndAmbiguousDatesFollowTheCurrency() {
        // 5 US gallons at $3.799 per gallon.
        val us = FuelOcrService.parse(listOf("RECEIPT", "03/04/2024", "REGULAR", "GALLONS 5.000", "PRICE/GAL $3.799", "FUEL TOTAL $18.99"))
        // 5 × 3.785 = 18.93 litres.
        assertEquals(18.93, us.liters!!.value, 0.01)
        // $3.799 per gallon ÷ 3.785 = about 1.004 per litre.
        assertEquals(1.004, us.unitPrice!!.value, 0.001)
        // 18.93 × 1.004 is about 19.00 against 18.99, close enough for no warning.
        assertEquals(listOf(18.99, null), listOf(us.totalPrice?.value, us.validationWarning))
        // REGULAR maps to grade 87.
        assertEquals("87", us.gasType?.value)
        // A dollar total reads 03/04 month first, as 4 March.
        assertEquals(listOf(2024, 3, 4), day(us.dateMillis?.value))
        // A euro total reads the same date day first.
        val euro = FuelOcrService.parse(listOf("RECEIPT", "03/04/2024", "LITRES 20.00", "TOTAL €36.00"))
        // That gives 3 April.
        assertEquals(listOf(2024, 4, 3), day(euro.dateMillis?.value))
    }

    @Test
    fun aPumpDisplayIsCrossCheckedAndAMissingVolumeIsEstimated() {
        // Pump values carry only units, with no labels, yet the total, volume and price are told
        // apart.
        val pump = FuelOcrService.parse(listOf("148.00 元", "20.00 升", "7.40 元/升", "里程 12345 km"))
        assertEquals(OCR_SCENE_PUMP, pump.scene)
        assertEquals(listOf(148.0, 20.0, 7.4), listOf(pump.totalPrice?.value, pump.liters?.value, pump.unitPrice?.value))
        // The line with a km unit is read as the mileage.
        assertEquals(12_345, pump.mileageKm?.value)
        // A per-liter suffix ends the price before it; the volume after it is not read as the price.
        assertEquals(7.89, FuelOcrService.parse(listOf("7.89元/升 5.20升", "合计 41.03")).unitPrice?.value)
        // No volume is present, so it is derived from 150.00 ÷ 7.30.
        val estimated = FuelOcrService.parse(listOf("单价 7.30", "合计 150.00"))
        // 150.00 ÷ 7.30 = 20.547…, and the exact 20.54 shows the estimate is cut off at two
        // decimals rather than rounded.
        assertEquals(20.54, estimated.liters!!.value, 0.0)
        // The source records that the volume was estimated.
        assertEquals(OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE, estimated.liters?.source)
    }

    @Test
    fun aTotalFarFromUnitPriceTimesVolumeIsFlaggedAndAPaymentScreenIsAnOrder() {
        // A payment line marks this as an order screen.
        val order = FuelOcrService.parse(listOf("微信支付", "加油量 20.00 升", "单价 7.50 元/升", "实付款 ¥120.00"))
        assertEquals(OCR_SCENE_ORDER, order.scene)
        // 20.00 × 7.50 = 150 against 120 paid is a 20% gap, over the 5% limit.
        assertEquals(OCR_WARNING_TOTAL_MISMATCH, order.validationWarning)
        // The warning key renders through the English copy.
        assertEquals(
            "Unit price × volume differs from the total by over 5%. Please check.",
            ocrValidationWarningLabel(order.validationWarning, EnglishCopy),
        )
        // The cloud-fill scene has its own Chinese scan-type label.
        assertEquals("识别类型：图片文本", fuelOcrConfirmScanTypeLabel(OCR_SCENE_CLOUD_FILL, ChineseCopy))
    }

    @Test
    fun aResultFillsOnlyWhatItFoundInTheFormsOwnUnits() {
        // Overseas defaults.
        val settings = defaultAppSettings(isOverseasBuild = true)
        // The draft is in miles and US gallons, with volume and price still empty.
        val before = FuelFormDraft("100", "", "", 1L, "92", true, CurrencyUnit.USD, DistanceUnit.MILE, VolumeUnit.US_GALLON)
        val draft = mutableStateOf(before)
        val pending = mutableStateOf<FuelOcrResult?>(null)
        val message = mutableStateOf("")
        val kind = mutableStateOf(StatusNoticeKind.Error)
        // The result has mileage, volume and total but no unit price or grade.
        val result = FuelOcrResult(
            scene = OCR_SCENE_PUMP,
            mileageKm = FuelOcrValue(1_000, "ODO", 80),
            liters = FuelOcrValue(37.854, OCR_SOURCE_CROSS_CHECKED, 88),
            totalPrice = FuelOcrValue(40.0, OCR_SOURCE_CROSS_CHECKED, 88),
            rawText = "",
            validationWarning = OCR_WARNING_TOTAL_MISMATCH,
        )
        pending.value = result
        // The draft, message, notice kind and pending result are all updated through their state
        // holders.
        applyFuelOcrResult(draft, settings, mutableStateOf("old"), message, kind, pending, result, "checked")
        // 1,000 km shows as 621.4 mi, 37.854 L as 10 US gallons and 40 as 40.00; the date, grade
        // and other fields keep their earlier values.
        assertEquals(before.copy(mileage = "621.4", volume = "10", price = "40.00"), draft.value)
        // Applying clears the pending result and shows the given message as an Info notice.
        assertEquals(listOf(null, "checked", StatusNoticeKind.Info), listOf(pending.value, message.value, kind.value))
    }
}
