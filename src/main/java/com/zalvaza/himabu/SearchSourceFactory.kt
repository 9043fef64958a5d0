/*
 * Creates a FollowUseCase that combines the account repository with the sound player, both taken
 * from the module scope; the parameter list is unused.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.util.SoundPlayer
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class SearchSourceFactory(private val scope: ModuleDefinition): (ParameterList) -> FollowUseCase {
    override fun invoke(parametersHolder: ParameterList): FollowUseCase {
        val userInteractor = scope.get<AccountRepository>()
        val soundPlayer = scope.get<SoundPlayer>()

        return FollowUseCase(userInteractor, soundPlayer)
    }
}
