/*
 * Adds an "open" navigation entry, named by the subclass's simple class name, whenever a
 * subclass's show runs through this base.
 */
package nexus.appui.ui

import nexus.core.NCPCore
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.AppNavigation

open class BaseDialog {
    protected open fun show(){
        AppNavigation.add(SetAppNavigation.Navigation(NCPCore.applicationName, pageName = javaClass.simpleName,
                pageAction = "open", createdAt = System.currentTimeMillis()))
    }
}
