package com.zalvaza.himabu

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.util.SoundPlayer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds a FollowUseCase from the account repository and the scope's SoundPlayer; parameters are
 * ignored.
 */
class SearchSourceFactory(private val scope: Scope): (ParametersHolder) -> FollowUseCase {
    override fun invoke(parametersHolder: ParametersHolder): FollowUseCase {
        val userInteractor = scope.get<AccountRepository>()
        val soundPlayer = scope.get<SoundPlayer>()

        return FollowUseCase(userInteractor, soundPlayer)
    }
}
