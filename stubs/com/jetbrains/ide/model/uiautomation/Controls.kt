// Stand-in for the host's control models: the base model and two host controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IPropertyView

abstract class BeControl

class BeTreeGrid(val rows: IPropertyView<List<String>>) : BeControl()

class BeButton(val text: String) : BeControl()
