/*
 * Two-branch result type where a value is either a Left or a Right. It is usually an error in Left
 * and a success in Right, as Api and MessagingService use it. Each operation checks the runtime
 * subclass. Map calls transform only the matching side and rebuild the other side unchanged. The
 * doOn calls run an effect and return the same instance so they can be chained. mapRightSingle
 * lets a Right continue into asynchronous RxJava work while a Left passes straight through.
 */
package de.fendania.shop.functional;

import io.reactivex.rxjava3.core.Single;

public abstract class Either<LEFT, RIGHT> {

    private static class Right<LEFT, RIGHT> extends Either<LEFT, RIGHT> {
        private final RIGHT right;

        private Right(RIGHT right) {
            this.right = right;
        }
    }

    private static class Left<LEFT, RIGHT> extends Either<LEFT, RIGHT> {
        private final LEFT left;

        private Left(LEFT left) {
            this.left = left;
        }
    }

    public static <LEFT, RIGHT> Either.Right<LEFT, RIGHT> right(RIGHT value){
        return new Either.Right<LEFT, RIGHT>(value);
    }

    public static <LEFT, RIGHT> Either.Left<LEFT, RIGHT> left(LEFT value){
        return new Either.Left<LEFT, RIGHT>(value);
    }

    /**
     * A Left is copied into a new Left so its value keeps flowing under the new right type. Any
     * subclass other than Right or Left reaches the exception.
     */
    public <T> Either<LEFT, T> mapRight(Mapper<RIGHT, T> map){
        if(this instanceof Right){
            return right(map.map(((Right<LEFT, RIGHT>) this).right));
        } else if (this instanceof Left) {
            return left(((Left<LEFT, RIGHT>) this).left);
        } else {
            throw new IllegalStateException("Either has to be left or right");
        }
    }

    public Either<LEFT, RIGHT> doOnRight(Effect<RIGHT> effect){
        if(this instanceof Right){
            effect.run(((Right<LEFT, RIGHT>) this).right);
        }
        return this;
    }

    /**
     * The mapper must itself return a Single of Either, so a Right can turn into a Left
     * asynchronously. A Left is wrapped in an already completed Single and the mapper is never
     * called.
     */
    public <T> Single<Either<LEFT, T>> mapRightSingle(Mapper<RIGHT, Single<Either<LEFT, T>>> map){
        if(this instanceof Right){
            return map.map(((Right<LEFT, RIGHT>) this).right);
        } else if (this instanceof Left) {
            return Single.just(left(((Left<LEFT, RIGHT>) this).left));
        } else {
            throw new IllegalStateException("Either has to be left or right");
        }
    }

    public <T> Either<T, RIGHT> mapLeft(Mapper<LEFT, T> map){
        if(this instanceof Right){
            return right(((Right<LEFT, RIGHT>) this).right);
        } else if (this instanceof Left) {
            return left(map.map(((Left<LEFT, RIGHT>) this).left));
        } else {
            throw new IllegalStateException("Either has to be left or right");
        }
    }

    /**
     * The effect is skipped for a Right, and the original instance is returned either way.
     */
    public Either<LEFT, RIGHT> doOnLeft(Effect<LEFT> effect){
        if(this instanceof Left){
            effect.run(((Left<LEFT, RIGHT>) this).left);
        }
        return this;
    }
}
