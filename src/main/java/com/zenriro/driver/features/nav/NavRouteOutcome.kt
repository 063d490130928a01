package com.zenriro.driver.features.nav

import com.zenriro.driver.domain.NavigationCosting

/**
 * Outcome of fetching a route, carrying which preference-relaxation tier produced it.
 */
sealed interface NavRouteOutcome {
    data class Ok(val route: NavRoute, val relax: NavigationCosting.Relax) : NavRouteOutcome
    data class Failed(val message: String) : NavRouteOutcome
}
