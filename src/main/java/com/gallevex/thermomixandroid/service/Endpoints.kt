/*
 * Declares the server's REST routes for Retrofit, which turns each method into a Call that the
 * caller runs with execute or enqueue. Paths carry no leading slash, so they resolve under the
 * wp-json/ segment of the base URL that APIService and UserAPIService supply; a leading slash
 * would drop that segment. Routes such as members/me name no user in the path, so their result
 * depends on the token the client's interceptor attaches.
 */
package com.gallevex.thermomixandroid.service

import com.gallevex.thermomixandroid.model.Category
import com.gallevex.thermomixandroid.model.ImagePost
import com.gallevex.thermomixandroid.model.bookmarks.category.AddNewBookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.category.BookmarkCategory
import com.gallevex.thermomixandroid.model.bookmarks.favourite.AddNewFavourite
import com.gallevex.thermomixandroid.model.bookmarks.favourite.Favourite
import com.gallevex.thermomixandroid.model.od.SearchPost
import com.gallevex.thermomixandroid.model.post.PostToken
import com.gallevex.thermomixandroid.model.posts.Posts
import com.gallevex.thermomixandroid.model.token.Token
import com.gallevex.thermomixandroid.model.user.User
import com.gallevex.thermomixandroid.model.user.UserData
import com.gallevex.thermomixandroid.model.user.UserSignUp

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface Endpoints {

    /**
     * The page size of 60 is fixed in the path, so one call returns at most the first 60
     * categories.
     */
    @GET("wp/v2/categories?per_page=60")
    fun getCategories(

    ): Call<ArrayList<Category>>

    /**
     * Sends the PostToken as a JSON body through the Gson converter and parses the reply into
     * Token.
     */
    @POST("jwt-auth/v1/token")
    fun getToken(
        @Body
        userLogin: PostToken
    ): Call<Token>

    /**
     * Asks whether the member's saved token is still good; it goes through UserAPIService, which
     * sends that token.
     */
    @POST("jwt-auth/v1/token/validate")
    fun validateToken(): Call<Unit>

    @GET("wp/v2/users/{id}/")
    fun getUserById(
        @Path("id")
        id: String
    ): Call<User>

    /**
     * Filters posts by category id rather than fetching one post; per_page and page are passed as
     * strings and Retrofit appends them as ?category=..&per_page=..&page=.. to the URL.
     */
    @GET("wp/v2/posts")
    fun getPostsById(
        @Query("category")
        category: String,
        @Query("per_page")
        per_page: String,
        @Query("page")
        page: String
    ): Call<ArrayList<Posts>>

    @GET("wp/v2/posts")
    fun getRecentPosts(
        @Query("per_page")
        per_page: String,
        @Query("page")
        page: String
    ): Call<ArrayList<Posts>>

    @GET("wp/v2/posts/{id}/")
    fun getSinglePost(
        @Path("id")
        id: String
    ): Call<Posts>

    @GET("wp/v2/search")
    fun getPostByName(
        @Query("search")
        name: String,
        @Query("per_page")
        per_page: String
    ): Call<ArrayList<SearchPost>>

    @GET("wp/v2/media/{id}/")
    fun getImageFromPost(
        @Path("id")
        id: String
    ): Call<ImagePost>

    /**
     * FormUrlEncoded makes the four Field values go as an application/x-www-form-urlencoded body
     * instead of JSON.
     */
    @FormUrlEncoded
    @POST("buddypress/v1/signup")
    fun signUpUser(
        @Field("user_login")
        userLogin: String,
        @Field("user_email")
        userEmail: String,
        @Field("user_name")
        userName: String,
        @Field("password")
        userPassword: String
    ): Call<ArrayList<UserSignUp>>

    @GET("buddypress/v1/members/me/")
    fun getCurrentUserData(): Call<UserData>

    @GET("buddypress/v1/members")
    fun checkUserName(
        @Query("search")
        userName: String
    ): Call<ArrayList<UserData>>

    @GET("abn/v1/bookmarks/")
    fun getFavourites(): Call<ArrayList<Favourite>>

    /**
     * Returns Call<String>, so the lenient Gson in the services parses the reply into a String.
     */
    @POST("abn/v1/bookmarks/")
    fun addNewFavourite(
        @Body
        addNewFavourite: AddNewFavourite
    ): Call<String>

    /**
     * The path has no trailing slash, unlike getFavourites, so the two requests go to slightly
     * different URLs; the bookmark to remove is chosen by the id query parameter.
     */
    @DELETE("abn/v1/bookmarks")
    fun deleteBookmark(
        @Query("id")
        id: String
    ): Call<String>

    @GET("abn/v1/bookmarks/categories/")
    fun getBookmarkCategories(): Call<ArrayList<BookmarkCategory>>

    @POST("abn/v1/bookmarks/categories")
    fun addNewBookmarkCategory(
        @Body
        addNewBookmarkCategory: AddNewBookmarkCategory
    ): Call<String>

    /**
     * Edits take id, cat_name and privacy as query parameters and send no body, unlike
     * addNewBookmarkCategory, which posts a JSON body.
     */
    @PUT("abn/v1/bookmarks/categories")
    fun editBookmarkCategory(
        @Query("id")
        id: String,
        @Query("cat_name")
        name: String,
        @Query("privacy")
        privacy: String
    ): Call<String>

    @DELETE("abn/v1/bookmarks/categories")
    fun deleteBookmarkCategory(
        @Query("id")
        id: String
    ): Call<String>

}
