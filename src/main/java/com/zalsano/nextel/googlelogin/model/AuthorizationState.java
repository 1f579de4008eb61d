package com.zalsano.nextel.googlelogin.model;

/**
 * Sign-in stages in flow order, ending in success or failure.
 */
public enum AuthorizationState {
    PICKING_ACCOUNT,            //пользователь выбирает аккаунт
    AUTHORIZING,                //get auth_code
    GETTING_TOKENS,             //get refresh and access tokens
    GETTING_USER,               //get user info
    AUTHORIZED,                 //пользователь авторизован
    AUTHORIZATION_FAILED        //ошибка авторизаци
}
