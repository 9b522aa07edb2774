/*
 * Holds the Chinese interface text for the home screen and its fuel, maintenance and insurance
 * views as compile-time constants. The object has no state or behaviour. Each value is a const
 * String looked up by name.
 */
package ren.ahren.motomaintenance

/** 首页 copy strings, kept in one place. */
internal object HomeCopy {
    const val ZH_MOCK_FUEL_GLANCE = "油耗一眼"
    const val ZH_MOCK_MONTHLY_CARE = "本月养护"
    const val ZH_RECENT_RECORDS = "最近记录"
    const val ZH_SCOOTER = "踏板"
    const val ZH_CHAIN = "链传动跨骑"
    const val ZH_SHAFT = "轴传动·无链"
    const val ZH_EST_DUE = "预计到期"
    const val ZH_NO_RECORDS = "暂无记录"
    /**
     * These are the three status labels: due soon, not due and overdue. Nothing here decides which
     * one applies.
     */
    const val ZH_STATUS_DUE_SOON = "即将到期"
    const val ZH_STATUS_NOT_DUE = "未到期"
    const val ZH_STATUS_OVERDUE = "已逾期"
    const val ZH_CATCH_UP = "补记"
    const val ZH_IGNORE_SEGMENT = "忽略此段"
    const val ZH_UNIGNORE_SEGMENT = "取消忽略"
    const val ZH_IGNORED_SEGMENT = "已忽略此段"
    /**
     * The two confirmations spell out what a toggle does. Ignoring a segment drops it from the
     * fuel average. Unignoring recalculates it under the full-tank rule.
     */
    const val ZH_IGNORE_CONFIRM = "忽略后这段不计入油耗平均。"
    const val ZH_UNIGNORE_CONFIRM = "取消忽略后，这段会按满箱规则重新计算。"
    const val ZH_FUEL_GAP_HINT = "有一段因漏记未计入，可补记或忽略"
    const val ZH_COMPLETE_FUEL = "补加油"
    const val ZH_COMPLETE_SERVICE = "补保养"
    const val ZH_GO_LOG_FUEL = "去记加油"
    const val ZH_HOME_TAB = "首页"
    const val ZH_FUEL_TAB = "油耗"
    const val ZH_MAINTENANCE_TAB = "保养"
    const val ZH_MAIN_CTA = "记录本次保养"
    const val ZH_LOG_FUEL = "记录加油"
    const val ZH_REMAINING_MILEAGE = "剩余里程"
    const val ZH_DUE_AT = "下次于"
    const val ZH_SUGGESTED_CYCLE = "建议周期"
    const val ZH_WATER_COOLED = "水冷"
    const val ZH_NEXT_SERVICE = "下次保养"
    const val ZH_FAB_REACH_HINT = "长按后可上下拖动调整位置"
    const val ZH_PENDING_MILEAGE = "待补全的里程"
    const val ZH_USE_THIS = "使用这条"
    const val ZH_PENDING_MILEAGE_HINT = "刚才只记了里程？点选一条，自动填入并补全加油或保养。"
    const val ZH_ADD_PROJECT = "添加保养项目"
    const val ZH_APPLY_TEMPLATE = "套用保养模板"
    const val ZH_LOG_MILEAGE = "记里程"
    const val ZH_APPLY_SELECTED = "套用所选项目"
    /**
     * This hint and the one for the fuel sample both blame too few consecutive full-tank records.
     * They differ only in wording.
     */
    const val ZH_INTERVAL_SAMPLE_HINT = "样本不够，满箱连续记录不足"
    const val ZH_NO_FUEL_AVERAGE = "暂无油耗均值"
    const val ZH_RECENT_FUEL = "最近油耗"
    const val ZH_FUEL_RECORD = "加油"
    const val ZH_FUEL_SAMPLE_HINT = "满箱记录还少，再记几次加油后可算"

    const val ZH_FAB = "记一笔"
    const val ZH_FAB_ADD = "添加"
    /**
     * The floating button's bare plus sign is its own constant. It is separate from the worded add
     * label above.
     */
    const val ZH_FAB_PLUS = "+"

    const val ZH_CATCH_UP_WINDOW = "补记区间"
    const val ZH_MILEAGE_ONLY = "仅里程"
    const val ZH_COST_PER_KM = "每公里油费"
    const val ZH_FULL_TANK_BASIS = "按最近满箱计算"
    const val ZH_MONTHLY_FUEL = "本月油费"
    const val ZH_MONTHLY_MAINTENANCE = "本月保养费"
    const val ZH_SEGMENT_FUEL = "本段油耗"
    const val ZH_ESTIMATED = "估计"
    const val ZH_NO_PROJECTS = "还没有保养项目"
    const val ZH_NO_INTERVAL_ECONOMY = "还算不出区间油耗"
    const val ZH_LOG_SERVICE = "记录保养"
    const val ZH_MOCK_NORMAL = "正常"
    const val ZH_MOCK_GUN_FAB = "加油"
    const val ZH_MOCK_LOG_SERVICE = "记一次保养"
    const val ZH_LITERS = "加油量 (L)"
    const val ZH_TOTAL_PRICE = "总价"
    const val ZH_OCR = "拍照识别"
    const val ZH_TEMPLATE_DISCLAIMER = "间隔为常见原厂量级预设，以你的车主手册为准"
    /**
     * This holds only the yuan sign, with no amount, spacing or decimal format.
     */
    const val ZH_YUAN = "¥"

    // 交强险
    const val ZH_INSURANCE = "交强险"
    const val ZH_INSURANCE_ACTIVE = "保障中"
    const val ZH_INSURANCE_ADD = "添加"
    const val ZH_INSURANCE_ADD_RENEWAL = "添加续保保单"
    const val ZH_INSURANCE_DELETE = "删除保单"
    const val ZH_INSURANCE_DELETE_CONFIRM = "删除这份保单？删除后不可恢复"
    const val ZH_INSURANCE_DELETE_STALE = "上一份保单已过期，删除后只保留现行保单"
    const val ZH_INSURANCE_EFFECTIVE = "生效日"
    const val ZH_INSURANCE_EMPTY = "尚未添加交强险"
    const val ZH_INSURANCE_EXPIRED = "已过期"
    const val ZH_INSURANCE_EXPIRED_RENEW = "交强险已过期，请尽快续保"
    const val ZH_INSURANCE_EXPIRES = "截至日"
    const val ZH_INSURANCE_INSURER = "保险公司"
    /**
     * The other-policy and limit texts both assume at most two stored policies. The counts 1 and 2
     * are written into the strings themselves, so changing that limit means editing this text.
     */
    const val ZH_INSURANCE_OTHER_POLICY = "另有1份保单"
    const val ZH_INSURANCE_POLICY_LIMIT = "最多保存2份保单，请先删除过期的一份"
    const val ZH_INSURANCE_POLICY_NO = "保单号"
    const val ZH_INSURANCE_PREMIUM = "金额"
    /**
     * The privacy body states that policy files stay on the device only. It also states that they
     * must be added again after switching phones or clearing data.
     */
    const val ZH_INSURANCE_PRIVACY_BODY = "为保护隐私，保单文件仅保存在本机，不会云同步。更换手机或清除数据后需重新添加。"
    const val ZH_INSURANCE_PRIVACY_DONT_ASK = "不再提示"
    const val ZH_INSURANCE_PRIVACY_OK = "知道了"
    const val ZH_INSURANCE_PRIVACY_TITLE = "保单仅保存在本机"
    const val ZH_INSURANCE_REALIGN = "是否重新对齐\uff0b1 年"
    const val ZH_INSURANCE_RENEWABLE = "可续保"
    const val ZH_INSURANCE_RENEW_SOON = "交强险即将到期，请尽快续保"
    const val ZH_INSURANCE_UPCOMING = "即将生效"
}
