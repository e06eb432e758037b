/*
 * Subject row data: a display name and an Int image resource id.
 */
package com.elsaTo.kiddash.Model

class Subject(
var subjectName: String = "",
var subjectImage: Int = 0
)
