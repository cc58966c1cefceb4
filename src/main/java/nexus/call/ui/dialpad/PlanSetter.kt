package nexus.call.ui.dialpad

/**
 * Adapts setPlan as a four-argument function; only the first argument is non-null.
 */
class PlanSetter(private val fragment: DialPadFragment) : Function4<String, String?, String?, String?, Unit> {
    override fun invoke(first: String, second: String?, third: String?, fourth: String?) {
        fragment.setPlan(first, second, third, fourth)
    }
}
