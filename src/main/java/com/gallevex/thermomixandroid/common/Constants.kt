/*
 * Everything here is fixed when the object loads and is read elsewhere. Each category in
 * appCategory pairs its id with a name, an image URL and a SECTION, and that id appears again in
 * exactly one IDS_ list, so a new category needs both entries.
 */
package com.gallevex.thermomixandroid.common

import com.gallevex.thermomixandroid.model.AppCategory

/**
 * App-wide settings: the build environment, the site's web pages and the recipe categories that
 * the categories screen shows, by section.
 */
object Constants {

    enum class ENVIRONMENT {
        PRODUCTION, DEBUG
    }

    val environment = ENVIRONMENT.DEBUG

    enum class URL(val web: String) {
        LEGAL("https://www.cooking-api.example/aviso-legal/"),
        FORGOT("https://www.cooking-api.example/mi-cuenta/lost-password/")
    }

    /**
     * The tests expect the categories screen to order its sections as they are declared here.
     */
    enum class SECTION {
        GENERAL, TIME, SPECIAL, KIDS, DEFAULT
    }

    /**
     * Every category image URL is this folder followed by one file name.
     */
    private const val categoryImages = "https://www.cooking-api.example/wp-content/uploads/categorias/"

    val appCategory: List<AppCategory> = listOf(
        AppCategory(2, "Entrantes", categoryImages + "entrantes.jpg", SECTION.GENERAL),
        AppCategory(3, "Carnes", categoryImages + "carnes.jpg", SECTION.GENERAL),
        AppCategory(4, "Pescados", categoryImages + "pescados.jpg", SECTION.GENERAL),
        AppCategory(5, "Postres", categoryImages + "postres.jpg", SECTION.GENERAL),
        AppCategory(6, "Rápidas", categoryImages + "rapidas.jpg", SECTION.TIME),
        AppCategory(7, "Cocina lenta", categoryImages + "cocina-lenta.jpg", SECTION.TIME),
        AppCategory(8, "Sin gluten", categoryImages + "sin-gluten.jpg", SECTION.SPECIAL),
        AppCategory(9, "Vegetarianas", categoryImages + "vegetarianas.jpg", SECTION.SPECIAL),
        AppCategory(10, "Para niños", categoryImages + "para-ninos.jpg", SECTION.KIDS),
        AppCategory(11, "Otras", categoryImages + "otras.jpg", SECTION.DEFAULT)
    )

    /**
     * IDS_Default also lists 1, which has no entry above and is the id in categoriesHidden.
     */
    val IDS_General = listOf(2, 3, 4, 5)
    val IDS_Time = listOf(6, 7)
    val IDS_Special = listOf(8, 9)
    val IDS_Kids = listOf(10)
    val IDS_Default = listOf(1, 11)

    /** WordPress's own "Sin categoría" is never shown. */
    val categoriesHidden = listOf(1)
}
